package tv.fenlebex.library.managers.content.listener;

import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;

/**
 * ContentListener interface
 */
public interface ContentListener {

    /**
     * Called when items have been loaded
     */
    void onItemsLoaded(List<ContentAction> actions);
}
