/*
 * Holds one top-level settings menu entry: a localization key for its label, an icon, and an
 * optional list of user entries shown under it, all set only through the constructor.
 */
package tv.fenlebex.settings.menu;

import android.graphics.drawable.Drawable;

import java.util.List;

import tv.fenlebex.utils.localization.MessageKey;

public class MenuEntry {
    private MessageKey key;
    private Drawable icon;
    private List<UserEntry> items;

    public MenuEntry(MessageKey _key, Drawable _icon, List<UserEntry> _items) {
        key = _key;
        icon = _icon;
        items = _items;
    }

    public MessageKey getKey() {
        return key;
    }

    /**
     * May return null, because the subclasses here pass null for the list.
     */
    public List<UserEntry> getItems() {
        return items;
    }

    public Drawable getIcon() {
        return icon;
    }
}
