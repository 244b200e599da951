package tv.fenlebex.utils.interaction;

import android.view.View;

/**
 * Routes a view's clicks and long clicks to one ItemInteractionListener.
 */
public class ItemInteractionHelper {

    /**
     * Replaces the view's click and long-click listeners. A long click is always consumed, so it
     * is never followed by a click.
     */
    public static void setInteractionListener(View view, final ItemInteractionListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongClick(v);
                return true;
            }
        });
    }
}
