// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * The in-process device knows a receiver application only by its id, so that is its name.
     */
    public String getName() {
        return applicationId;
    }
}
