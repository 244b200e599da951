package tv.fenlebex.utils.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import tv.fenlebex.library.core.Logger;

/**
 * Opens web pages in the browser.
 */
public class WebNavigator {

    /**
     * Without a browser nothing opens, and the error is logged.
     */
    public static void open(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.error("WebNavigator", "No browser to open " + url, e);
        }
    }
}
