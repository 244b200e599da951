package tv.fenlebex.video.layouts;

import android.view.View;

import tv.fenlebex.library.managers.content.api.action.ContentAction;

/**
 * One button of a ContentOptionsActionsLayout: the action it stands for and what a click on it
 * does.
 */
public class ActionItem {

    private final ContentAction action;
    private final View.OnClickListener clickListener;

    public ActionItem(ContentAction action, View.OnClickListener clickListener) {
        this.action = action;
        this.clickListener = clickListener;
    }

    public ContentAction getAction() {
        return action;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
