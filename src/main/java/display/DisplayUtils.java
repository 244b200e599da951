package display;

import android.content.res.Resources;

/**
 * Converts density-independent sizes to pixels of the device screen.
 */
public class DisplayUtils {

    /**
     * Not rounded: 5 dp on a 1.5 density screen gives 7.5 px.
     */
    public static float toPixels(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
