package tv.fenlebex.utils.clicks;

import android.view.View;

/**
 * Receives single and double item taps from the click handlers.
 */
public interface ItemClickListener {

    /**
     * Called when an item has been tapped once, or on every tap when double tap handling is off.
     */
    void onSingleTap(View view, int position);

    /**
     * Called when a single item has been tapped twice
     */
    void onDoubleTap(View view, int position);
}
