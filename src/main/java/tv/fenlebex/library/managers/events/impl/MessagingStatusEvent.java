/*
 * Carries the messaging client's new ServiceState to MESSAGING_CLIENT_STATUS_CHANGE listeners
 * through a public final field.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.messaging.model.ServiceState;

/**
 * Sent with MESSAGING_CLIENT_STATUS_CHANGE.
 */
public class MessagingStatusEvent extends Event {

	public final ServiceState status;

	public MessagingStatusEvent(ServiceState status) {
		this.status = status;
	}
}
