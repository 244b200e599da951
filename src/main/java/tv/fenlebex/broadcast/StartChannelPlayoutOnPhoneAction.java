/*
 * Notification action with id 1 that carries only a channel id and is round-tripped through the
 * "channelId" extra. Its label names the phone's current device. The device description is fetched
 * directly on a background thread. On the main thread the fetch runs on a one-thread pool and is
 * awaited for at most one second, so the UI is not held longer. A timeout or failure leaves the
 * name empty. A localization failure gives a fixed English label.
 */
package tv.fenlebex.broadcast;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

public class StartChannelPlayoutOnPhoneAction extends NotificationAction implements Serializable {

    @SerializedName("channelId")
    private String channelId;

    public StartChannelPlayoutOnPhoneAction(String channelId) {
        super(1);
        this.channelId = channelId;
    }

    public static StartChannelPlayoutOnPhoneAction fromIntent(Intent intent) {
        String channelId = intent.getStringExtra("channelId");
        return new StartChannelPlayoutOnPhoneAction(channelId);
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public Intent putExtras(Intent intent) {
        Intent newIntent = super.putExtras(intent);
        newIntent.putExtra("channelId", channelId);
        return newIntent;
    }

    @Override
    public String getText() {
        String text = null;
        try {
            String deviceName = null;

            // This comparison tells whether the caller is on the UI thread, where a slow device
            // lookup would freeze the interface.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                FutureTask<String> futureTask = new FutureTask<>(
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                return DeviceManager.getInstance().getCurrentDevice().getDescription();
                            }
                        });

                // A new pool is created on each call and shut down in finally. shutdown() does not
                // interrupt a lookup that is still running after the timeout.
                ExecutorService threadPool = Executors.newFixedThreadPool(1);
                threadPool.execute(futureTask);
                try {
                    // When the description takes longer than one second, a TimeoutException is
                    // caught and the name stays null.
                    deviceName = futureTask.get(1, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    deviceName = null;
                } finally {
                    threadPool.shutdown();
                }
            } else {
                deviceName = DeviceManager.getInstance().getCurrentDevice().getDescription();
            }

            text = LocalizationManager.getInstance()
                    .get(MessageKey.BEETV_ANDROID_WEAR_ACTION_START_PLAYOUT_ON_DEVICE, String.class)
                    .replace("%DEVICE_NAME%", (deviceName != null ? deviceName : ""));

        } catch (Exception ex) {
            Logger.error("NotificationActionStartChannelPlayoutOnPhone", ex);
            // This fixed text is used when the localization lookup or the device query outside the
            // timed branch throws.
            text = "Play on my device";
        }
        return text;
    }

    @Override
    public String toString() {
        // Because getText() is called here, toString() on the main thread can wait up to one
        // second.
        return "[NotificationActionStartChannelPlayoutOnPhone]"
                + " channelId: " + channelId
                + ", actionId: " + getActionId()
                + ", text: " + getText();
    }
}
