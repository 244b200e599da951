package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.user.api.model.User;

/**
 * Sent with USER_TOKEN_NOT_VALID: the logged-in user whose token the server refused.
 */
public class UserTokenNotValidEvent extends Event {

	private final User user;

	public UserTokenNotValidEvent(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
