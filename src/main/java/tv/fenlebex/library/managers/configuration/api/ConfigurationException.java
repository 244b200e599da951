/*
 * Checked exception that carries only a message string and no cause.
 */
package tv.fenlebex.library.managers.configuration.api;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
