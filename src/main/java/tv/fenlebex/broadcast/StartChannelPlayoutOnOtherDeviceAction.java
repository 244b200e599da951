/*
 * Notification action with id 2 that carries a channel id, device kind, device id and device name.
 * putExtras writes these under the same keys that fromIntent reads, so the receiver can rebuild an
 * equal action from the broadcast. The device kind travels as its toString form and is restored
 * with DeviceKind.fromString, so those two have to round-trip.
 */
package tv.fenlebex.broadcast;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

public class StartChannelPlayoutOnOtherDeviceAction extends NotificationAction implements Serializable {

    @SerializedName("channelId")
    private String channelId;
    @SerializedName("deviceType")
    private DeviceKind deviceType;
    @SerializedName("deviceId")
    private long deviceId;
    @SerializedName("deviceName")
    private String deviceName;

    public StartChannelPlayoutOnOtherDeviceAction(String channelId, DeviceKind deviceType, long deviceId, String deviceName) {
        super(2);

        this.channelId = channelId;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public static StartChannelPlayoutOnOtherDeviceAction fromIntent(Intent intent) {
        String channelId = intent.getStringExtra("channelId");
        // The kind is parsed from the string that putExtras wrote with toString.
        DeviceKind deviceType = DeviceKind.fromString(intent.getStringExtra("deviceType"));
        // A missing deviceId becomes 0 and then matches only a device whose id is 0.
        long deviceId = intent.getLongExtra("deviceId", 0);
        String deviceName = intent.getStringExtra("deviceName");
        return new StartChannelPlayoutOnOtherDeviceAction(channelId, deviceType, deviceId, deviceName);
    }

    public String getChannelId() {
        return channelId;
    }

    public DeviceKind getDeviceType() {
        return deviceType;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public Intent putExtras(Intent intent) {
        Intent newIntent = super.putExtras(intent);
        newIntent.putExtra("channelId", this.channelId);
        // deviceType has to be non-null here, because toString is called on it.
        newIntent.putExtra("deviceType", this.deviceType.toString());
        newIntent.putExtra("deviceId", this.deviceId);
        newIntent.putExtra("deviceName", this.deviceName);
        return newIntent;
    }

    @Override
    public String getText() {
        String text = null;
        try {
            // The localized template has "%DEVICE_NAME%" replaced with the stored name. Any
            // exception from the lookup or from the replace drops to the English fallback below.
            text = LocalizationManager.getInstance()
                    .get(MessageKey.BEETV_ANDROID_WEAR_ACTION_START_PLAYOUT_ON_DEVICE, String.class)
                    .replace("%DEVICE_NAME%", getDeviceName());

        } catch (Exception ex) {
            Logger.error("NotificationActionStartChannelPlayoutOnOtherDevice", ex);
            text = "Play on " + deviceName;
        }
        return text;
    }

    @Override
    public String toString() {
        // Building this string calls getText(), so logging the action also triggers a localization
        // lookup.
        return "[NotificationActionStartChannelPlayoutOnPhone]"
                + " channelId: " + channelId
                + ", actionId: " + getActionId()
                + ", deviceType: " + deviceType
                + ", deviceId: " + deviceId
                + ", deviceName: " + deviceName
                + ", text: " + getText();
    }
}
