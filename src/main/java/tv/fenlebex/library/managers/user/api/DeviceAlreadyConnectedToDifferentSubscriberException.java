/*
 * Checked exception declared by UserService's authenticateDevice and connectDevice. Its message is
 * fixed, so the constructor takes no argument.
 */
package tv.fenlebex.library.managers.user.api;

public class DeviceAlreadyConnectedToDifferentSubscriberException extends Exception {
    public DeviceAlreadyConnectedToDifferentSubscriberException() {
        super("Device already connected to different subscriber - disconnect this device from subscriber first");
    }
}
