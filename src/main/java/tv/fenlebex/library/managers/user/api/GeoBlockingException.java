/*
 * Fixed-message checked exception, also declared by authenticateDevice and connectDevice.
 */
package tv.fenlebex.library.managers.user.api;

public class GeoBlockingException extends Exception {
    public GeoBlockingException() {
        super("GEO IP restriction applied");
    }
}
