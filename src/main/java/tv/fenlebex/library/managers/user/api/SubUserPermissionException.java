/*
 * Message-only checked exception, declared by several of UserService's sub-user methods.
 */
package tv.fenlebex.library.managers.user.api;

public class SubUserPermissionException extends Exception {
    public SubUserPermissionException(final String message) {
        super(message);
    }
}
