package tv.fenlebex.utils.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import tv.fenlebex.library.core.Logger;

/**
 * Hands videos to the app that plays them (the YouTube app, else the browser).
 */
public class VideoNavigator {

    public static void playYoutube(Context context, String videoId) {
        open(context, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }

    /**
     * Without an app for the link nothing opens, and the error is logged.
     */
    public static void open(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error("VideoNavigator", "No app to open " + uri, e);
        }
    }
}
