package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.messaging.model2.EasMessageBody;

/**
 * Sent with EAS_MESSAGE: an emergency alert pushed by the messaging server.
 */
public class EasEvent extends Event {

	private final EasMessageBody message;

	public EasEvent(EasMessageBody message) {
		this.message = message;
	}

	public EasMessageBody getMessage() {
		return message;
	}
}
