/*
 * Sorts a loaded list of content actions in place, ascending by ordered position. RecordingOptions
 * passes it when it fetches recording actions.
 */
package tv.fenlebex.video.contentoptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.listener.ContentListener;

public class RecordingOrderSorter implements ContentListener {

    @Override
    public void onItemsLoaded(List<ContentAction> actions) {
        // Sort the actions by their ordered position
        Collections.sort(actions, new Comparator<ContentAction>() {
            @Override
            public int compare(ContentAction lhs, ContentAction rhs) {
                // Integer.compare avoids the overflow that subtracting positions could cause.
                // Collections.sort is stable, so equal positions keep their order.
                return Integer.compare(lhs.getOrderedPosition(), rhs.getOrderedPosition());
            }
        });
    }

}
