/*
 * Forwards every broadcast it receives, whatever the Intent holds, as a SYSTEM_TIME_CHANGED event
 * on the EventBus.
 */
package tv.fenlebex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;

public class TimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        EventBus.getInstance().dispatch(EventType.SYSTEM_TIME_CHANGED);
    }
  
}
