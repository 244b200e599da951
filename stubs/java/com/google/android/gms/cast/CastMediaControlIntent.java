// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    /**
     * The media route control category of cast devices that can run the given receiver
     * application.
     */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
