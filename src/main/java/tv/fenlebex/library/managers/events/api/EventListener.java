package tv.fenlebex.library.managers.events.api;

import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventType;

/**
 * Receives the events it is registered for on the EventBus.
 */
public interface EventListener {

	/**
	 * The event may be null for types that carry no data.
	 */
	void onEvent(EventType eventType, Event event);
}
