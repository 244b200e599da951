/*
 * Enumerates keys for stored preferences. Each constant carries a string equal to its own name,
 * and toString returns that string instead of relying on name().
 */
package tv.fenlebex.library.core;

public enum PreferenceKey {
    CAS_CARD_ID("CAS_CARD_ID"),
    PLAY_CONFIG_MEDIA_RESOURCE_CONTENT_TYPE("PLAY_CONFIG_MEDIA_RESOURCE_CONTENT_TYPE"),
    PLAY_CONFIG_CONTENT_ID("PLAY_CONFIG_CONTENT_ID"),
    PLAY_CONFIG_JUMP_TO_TIME("PLAY_CONFIG_JUMP_TO_TIME"),
    PLAY_CONFIG_PLAY_REQUEST_TYPE("PLAY_CONFIG_PLAY_REQUEST_TYPE"),
    DVB_SCAN_FIRST_TIME("DVB_SCAN_FIRST_TIME"),
    SHARE_BUTTON_PRESSED_KEY("SHARE_BUTTON_PRESSED_KEY"),
    CONSUMER_KEY("CONSUMER_KEY"),
    CONSUMER_SECRET_KEY("CONSUMER_SECRET_KEY"),
    TOKEN_KEY("TOKEN_KEY"),
    TOKEN_SECRET_KEY("TOKEN_SECRET_KEY"),
    DVB_NIT_VERSION("DVB_NIT_VERSION"),
    AUDIO_LEVEL("AUDIO_LEVEL"),
    CURRENT_CHANNEL("CURRENT_CHANNEL"),
    CURRENT_CATEGORY("CURRENT_CATEGORY"),
    PREVIOUS_CHANNEL("PREVIOUS_CHANNEL"),
    PREVIOUS_CATEGORY("PREVIOUS_CATEGORY"),
    AUTO_LOGIN_USER("AUTO_LOGIN_USER"),
    USERS("USERS"),
    CURRENT_LOGGED_USER("CURRENT_LOGGED_USER"),
    HELP_SCREEN_SHOWN("HELP_SCREEN_SHOWN"),
    REGISTRATION_SCREEN_SHOWN("REGISTRATION_SCREEN_SHOWN"),
    APPLICATION_FIRST_START("APPLICATION_FIRST_START");
    
    /**
     * Set once in the constructor and never changed.
     */
    private String stringVal;
    
    private PreferenceKey(String stringVal) {
        this.stringVal = stringVal;
    }
    
    /**
     * Because the text comes from the constructor argument rather than the constant name, renaming
     * a constant without changing its argument keeps the same toString value.
     */
    @Override
    public String toString() {
        return stringVal;
    }
}
