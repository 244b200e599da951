/*
 * Holds everything needed to show one notification: an id, a small icon resource, a title and
 * text, a background image link, wear actions and the intent a tap starts. The constructor sets
 * each field once and the getters only read it back; nothing here checks or defaults a value, so
 * null texts, links or lists pass through as given.
 */
package tv.fenlebex.utils;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

/**
 * A notification ready to be shown: texts, icon, background image link, wear actions and the
 * intent started by tapping it.
 */
public class DisplayNotification {

    private String id;
    private int smallIcon;
    private String title;
    private String text;
    private String backgroundImageLink;
    /**
     * The list passed to the constructor is kept as that same object, so changes the caller makes
     * to it later show through getActions.
     */
    private ArrayList<NotificationCompat.Action> actions;
    private PendingIntent contentIntent;

    public DisplayNotification(
            String id, int smallIcon, String title, String text, String backgroundImageLink,
            ArrayList<NotificationCompat.Action> actions, PendingIntent contentIntent) {
        this.id = id;
        this.smallIcon = smallIcon;
        this.title = title;
        this.text = text;
        this.backgroundImageLink = backgroundImageLink;
        this.actions = actions;
        this.contentIntent = contentIntent;
    }

    public String getId() {
        return id;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getBackgroundImageLink() {
        return backgroundImageLink;
    }

    public ArrayList<NotificationCompat.Action> getActions() {
        return actions;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }
}
