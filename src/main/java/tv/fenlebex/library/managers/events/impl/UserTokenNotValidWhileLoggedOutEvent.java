package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT.
 */
public class UserTokenNotValidWhileLoggedOutEvent extends Event {
}
