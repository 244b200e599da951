/*
 * Fixed-message checked exception declared by UserService's authenticateDevice and connectDevice.
 */
package tv.fenlebex.library.managers.user.api;

public class DeviceLimitReachedException extends Exception {
    public DeviceLimitReachedException() {
        super("Device limit has been reached - cannot authorize user on more devices!");
    }
}
