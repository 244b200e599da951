/*
 * Represents one item under a settings menu entry, naming a display name and a target
 * SettingsScreen. Keyed entries get their name from the LocalizationManager singleton at
 * construction and have no user id. Named entries take the name as given, store a user id and
 * leave the key null. Either form may also carry an AuthType account, which hasAccount() reports
 * on.
 */
package tv.fenlebex.settings.menu;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.utils.localization.MessageKey;

public class UserEntry {
    private String name;
    private MessageKey key;
    private SettingsScreen screen;
    private Long userId;
    private AuthType account;

    public UserEntry(MessageKey _key, SettingsScreen _screen) {
        this(_key, _screen, null);
    }

    public UserEntry(MessageKey _key, SettingsScreen _screen, AuthType _account) {
        name = LocalizationManager.getInstance().get(_key, String.class);
        key = _key;
        screen = _screen;
        userId = null;
        account = _account;
    }

    /**
     * Leaves account null, so hasAccount() returns false for entries built this way.
     */
    public UserEntry(String _name, SettingsScreen _screen, long _id) {
        name = _name;
        key = null;
        screen = _screen;
        userId = _id;
    }

    public UserEntry(String _name, SettingsScreen _screen, long _id, AuthType _account) {
        name = _name;
        key = null;
        screen = _screen;
        userId = _id;
        account = _account;
    }

    public String getName() {
        return name;
    }

    public SettingsScreen getScreen() {
        return screen;
    }

    public MessageKey getKey() {
        return key;
    }

    /**
     * Boxed so that keyed entries can report null instead of an id.
     */
    public Long getUserId() {
        return userId;
    }

    public AuthType getAccount() {
        return account;
    }

    public boolean hasAccount() {
        return account != null;
    }
}
