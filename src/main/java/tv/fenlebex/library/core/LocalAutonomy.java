package tv.fenlebex.library.core;

import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;

/**
 * Local autonomy lets the device keep working without the middleware until a given time.
 */
public final class LocalAutonomy {

    private static final String EXPIRATION_TIME_KEY = "local.LOCAL_AUTONOMY_EXPIRATION_TIME";

    private LocalAutonomy() {
    }

    /**
     * The end of local autonomy in epoch milliseconds, or null when the configuration sets none.
     */
    public static Long getExpirationTime() {
        ConfigurationStore configuration = ConfigurationManager.getInstance();
        if (!configuration.contains(EXPIRATION_TIME_KEY)) {
            return null;
        }
        return configuration.get(EXPIRATION_TIME_KEY, Number.class).longValue();
    }
}
