/*
 * Immutable settings passed to InitializationManager.initialize, all set once in the constructor.
 * There, getSecure switches logging and getCacheable configures DVB and the media player's Stb
 * mode.
 */
package tv.fenlebex.library.managers.configuration;

public class ConfigurationItem {

    private final boolean secure;
    private final String host;
    private final String path;
    private final String key;
    private final String value;
    private final boolean cacheable;

    public ConfigurationItem(boolean secure, String host, String path, String key, String value, boolean cacheable) {
        this.secure = secure;
        this.host = host;
        this.path = path;
        this.key = key;
        this.value = value;
        this.cacheable = cacheable;
    }

    public boolean getSecure() {
        return secure;
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }

    public boolean getCacheable() {
        return cacheable;
    }
}
