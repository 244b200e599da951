/*
 * Enumerates the settings screens; each UserEntry names one of these as its target.
 */
package tv.fenlebex.settings.menu;

public enum SettingsScreen {
    ABOUT_ME,
    DEFAULTS,
    CATEGORY_LIST,
    CHANGE_PIN,
    CHANGE_PARENTAL_PIN,
    AUTOLOGIN,
    MY_AUTH_PIN,
    ADD_USER,
    USER,
    MANAGE_DEVICES,
    INFO,
    RESTART,
    SCAN,
    PRIVACY_POLICY;
}
