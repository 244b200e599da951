/*
 * Handles broadcasts from notification action buttons. It first cancels the notification named by
 * the "NotificationId" extra, then switches on "UserAction". Action 1 rebuilds a
 * StartChannelPlayoutOnPhoneAction, loads the channel through AsyncLibraryTask and opens
 * MainActivity with the channel id and media type. Action 2 rebuilds a
 * StartChannelPlayoutOnOtherDeviceAction, finds the matching device and flings the channel to it.
 * Any other value is ignored. The static helpers build the explicit Intent, wrap it in a broadcast
 * PendingIntent and turn a NotificationAction into a notification button. Callers fill the extras
 * through putExtras before wrapping the Intent.
 */
package tv.fenlebex.broadcast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;

public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Request codes start from the current time cut to an int, which keeps only the low 32 bits
     * and may be negative. getAndIncrement hands out distinct codes across threads and wraps
     * around on overflow.
     */
    private static final AtomicInteger sNextRequestCode = new AtomicInteger((int) System.currentTimeMillis());

    public NotificationActionReceiver() {
        Logger.info("NotificationActionReceiver", "New created");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.info("NotificationActionReceiver", "Received " + intent);
        if (intent != null) {

            // A missing extra defaults to 0, so cancel(0) is issued in that case.
            final int notificationId = intent.getIntExtra("NotificationId", 0);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The cancel runs before the switch, so the notification is removed even for an
            // unknown action.
            notificationManager.cancel(notificationId);

            // A missing or unknown action value ends in the empty default branch.
            final int action = intent.getIntExtra("UserAction", 0);

            switch (action) {
                case 1:

                    Logger.debug("NotificationActionReceiver", "ACTION_START_CHANNEL_PLAYOUT_ON_PHONE received");

                    // The extras are read here on the receiver thread, before the async work
                    // captures action1.
                    final StartChannelPlayoutOnPhoneAction action1 = StartChannelPlayoutOnPhoneAction.fromIntent(intent);

                    new AsyncLibraryTask<>(new AsyncWork() {
                        @Override
                        public Channel run() throws Exception {
                            return ContentManager.getInstance().getChannel(action1.getChannelId());
                        }
                    }, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object channel) {
                            // The callback receives the result as Object, so it is cast back to
                            // the Channel returned by run().
                            startMainActivity((Channel) channel);
                        }

                        public void startMainActivity(final Channel channel) {
                            // When the lookup yields null, nothing is opened and no error is
                            // shown.
                            if (channel != null) {
                                Logger.info("NotificationActionReceiver", "Main activity is in background, start new activity or bring it to front...");
                                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                                // Starting an activity from a receiver's non-activity context
                                // requires FLAG_ACTIVITY_NEW_TASK.
                                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivityIntent.putExtra("START_CHANNEL_PLAYOUT_CHANNEL_ID", channel.getId());
                                // The media type is sent as its toString form, so the receiving
                                // side has to parse it back from a string.
                                mainActivityIntent.putExtra("START_CHANNEL_PLAYOUT_CHANNEL_TYPE", channel.getMediaType().toString());
                                context.startActivity(mainActivityIntent);
                            }
                        }

                    }).execute();
                    break;

                case 2:

                    Logger.debug("NotificationActionReceiver", "ACTION_START_CHANNEL_PLAYOUT_ON_OTHER_DEVICE received");

                    final StartChannelPlayoutOnOtherDeviceAction action2 = StartChannelPlayoutOnOtherDeviceAction.fromIntent(intent);

                    Logger.debug("NotificationActionReceiver", action2.toString());

                    new AsyncLibraryTask<>(new AsyncWork() {
                        @Override
                        public Boolean run() throws Exception {
                            UserDevice toDevice = null;
                            // Only CHROMECAST and STB are searched. Any other kind leaves toDevice
                            // null, and run() returns false.
                            switch (action2.getDeviceType()) {
                                case CHROMECAST:
                                case STB:
                                    // CHROMECAST maps to DeviceType.CAST and STB maps to
                                    // DeviceType.STB, and that type's value() selects the device
                                    // list.
                                    for (UserDevice device : DeviceManager.getInstance()
                                            .getDevicesByKind(
                                                    (action2.getDeviceType() == DeviceKind.CHROMECAST ? DeviceType.CAST : DeviceType.STB).value())
                                            ) {
                                        // The first device whose id equals the stored id wins.
                                        // This break leaves only the for loop, and the break below
                                        // leaves the switch.
                                        if (device.getId() == action2.getDeviceId()) {
                                            toDevice = device;
                                            break;
                                        }
                                    }
                                    break;
                            }

                            if (toDevice != null) {
                                String channelId = action2.getChannelId();
                                // The channel is flung as ContentType.CHANNEL with 0 and null as
                                // the last two arguments.
                                return FlingManager.getInstance().flingContent(channelId,
                                        ContentType.CHANNEL, Long.valueOf(0L), toDevice,
                                        null);
                            }
                            return false;
                        }
                    }).execute();

                    break;

                default:

                    break;
            }
        }
    }

    /**
     * The Intent names this class and a fixed action string. FLAG_INCLUDE_STOPPED_PACKAGES lets
     * the broadcast reach the app even while it is in the stopped state.
     */
    public static Intent createIntent(Context packageContext) {
        Intent i = new Intent(packageContext, NotificationActionReceiver.class);
        i.setAction("tv.fenlebex.broadcast.notification.action");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return i;
    }

    /**
     * A PendingIntent captures the Intent as it is now, so the extras have to be written before
     * this call.
     */
    public static PendingIntent createPendingIntent(Context packageContext, Intent intent) {
        // A distinct request code for each call keeps PendingIntents for different actions apart.
        // FLAG_CANCEL_CURRENT replaces an earlier one that lands on the same code.
        return PendingIntent.getBroadcast(packageContext, sNextRequestCode.getAndIncrement(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The label comes from getText(), which performs a localization lookup and, for the phone
     * action, can block up to one second on the main thread.
     */
    public static NotificationCompat.Action createAction(int icon, NotificationAction notificationAction, PendingIntent pendingIntent) {
        return new NotificationCompat.Action.Builder(icon, notificationAction.getText(), pendingIntent).build();
    }

}
