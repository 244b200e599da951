package tv.fenlebex.utils.interaction;

import android.view.View;

/**
 * Receives the clicks and long clicks of one item view.
 */
public interface ItemInteractionListener {

    void onClick(View view);

    void onLongClick(View view);
}
