package tv.fenlebex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class ScreenReceiver extends BroadcastReceiver {

    public static final String STANDBY_ACTION = "tv.fenlebex.broadcast.STANDBY";

    /**
     * Passes the screen turning off or on to the app as STANDBY_ACTION, with the extra
     * "screen_off" telling which.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Intent standby = new Intent(STANDBY_ACTION);
        standby.putExtra("screen_off", Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(standby);
    }
}
