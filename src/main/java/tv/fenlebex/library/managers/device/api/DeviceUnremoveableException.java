/*
 * Checked exception with a message, declared by DeviceManager.removeDevice.
 */
package tv.fenlebex.library.managers.device.api;

public class DeviceUnremoveableException extends Exception {
    public DeviceUnremoveableException(String message) {
        super(message);
    }
}
