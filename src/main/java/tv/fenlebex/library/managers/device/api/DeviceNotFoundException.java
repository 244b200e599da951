/*
 * Checked exception with a message, declared by DeviceManager lookups and removal.
 */
package tv.fenlebex.library.managers.device.api;

public class DeviceNotFoundException extends Exception {
    public DeviceNotFoundException(String message) {
        super(message);
    }
}
