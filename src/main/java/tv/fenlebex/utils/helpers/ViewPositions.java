package tv.fenlebex.utils.helpers;

import android.view.View;

/**
 * Helper class to fetch view positions
 */
public class ViewPositions {

    public static int leftOf(View view) {
        return view.getLeft();
    }

    /**
     * Returns codeInt unchanged; the view is not used.
     */
    public static int passThrough(int codeInt, View view) {
        return codeInt;
    }
}
