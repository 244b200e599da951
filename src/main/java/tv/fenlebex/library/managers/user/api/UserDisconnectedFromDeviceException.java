/*
 * Checked exception that stores the affected User in a private field that has no accessor.
 */
package tv.fenlebex.library.managers.user.api;

import tv.fenlebex.library.managers.user.api.model.User;

public class UserDisconnectedFromDeviceException extends Exception {
    private User user;

    public UserDisconnectedFromDeviceException(final User user) {
        // A null user is allowed: the message then shows NULL instead of failing on getName.
        super("user " + (user != null ? user.getName() : "NULL") + " disconnected (token removed) from this device");
        this.user = user;
    }
}
