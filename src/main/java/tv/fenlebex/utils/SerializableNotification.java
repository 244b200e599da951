/*
 * Value object for a scheduled notification that holds its data both as fields and in a Bundle
 * built in the constructor. fromBundle reads the same keys back, so a notification can be stored
 * as extras and rebuilt later; on rebuild the background image link passes through
 * MiddlewareUrlResolver and becomes a full URL.
 */
package tv.fenlebex.utils;

import android.os.Bundle;

import java.util.Date;

public class SerializableNotification {

    private String notificationKey;
    private int iconId;
    private String title;
    private String text;
    private long triggerTime;
    private String backgroundImageLink;
    /**
     * Built once from the constructor arguments; the class has no setters, but getExtras hands out
     * this Bundle itself, so callers can change it.
     */
    private Bundle extras;
    private String channelId;

    public SerializableNotification(
            String notificationKey, int iconId, String title,
            String text, String channelId, long triggerTime, String backgroundImageLink) {
        this.notificationKey = notificationKey;
        this.iconId = iconId;
        this.title = title;
        this.text = text;
        this.triggerTime = triggerTime;
        this.backgroundImageLink = backgroundImageLink;
        this.channelId = channelId;

        extras = new Bundle();
        extras.putInt("iconId", iconId);
        // The trigger time is stored under "triggerAtTime", not the field name; fromBundle reads
        // that same key.
        extras.putLong("triggerAtTime", triggerTime);
        extras.putString("channelId", channelId);
        extras.putString("notificationKey", notificationKey);
        extras.putString("title", title);
        extras.putString("text", text);
        extras.putString("backgroundImageLink", backgroundImageLink);
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Arguments follow the constructor order, with channelId before triggerTime. Missing keys give
     * null strings and 0 for the icon and trigger time, and the rebuilt extras hold the resolved
     * URL instead of the stored relative link.
     */
    public static SerializableNotification fromBundle(Bundle bundle) {
        return new SerializableNotification(
                bundle.getString("notificationKey"),
                bundle.getInt("iconId"),
                bundle.getString("title"),
                bundle.getString("text"),
                bundle.getString("channelId"),
                bundle.getLong("triggerAtTime"),
                MiddlewareUrlResolver.resolveImageUrl(bundle.getString("backgroundImageLink")));
    }

    public String getNotificationKey() {
        return notificationKey;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public String getBackgroundImageLink() {
        return backgroundImageLink;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        // triggerTime is read as epoch milliseconds and printed in Date's default format.
        return String.format("AndroidSerializableNotification [title: %s, key: %s, channelId: %s, trigger: %s]",
                title, notificationKey, channelId, new Date(triggerTime));
    }
}
