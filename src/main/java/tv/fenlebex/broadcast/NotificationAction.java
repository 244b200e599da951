/*
 * Base class for notification button actions: a subclass fixes the action id and label, and
 * putExtras writes that id plus a random 0–999 "NotificationId" into an Intent.
 */
package tv.fenlebex.broadcast;

import android.content.Intent;

import java.io.Serializable;

public abstract class NotificationAction implements Serializable {

    private int actionId;

    public NotificationAction(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    public Intent putExtras(Intent intent) {
        intent.putExtra("NotificationId", (int) (Math.random() * 1000));
        intent.putExtra("UserAction", getActionId());
        return intent;
    }

    public abstract String getText();

}
