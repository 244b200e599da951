package tv.fenlebex.library.managers.events.impl;

/**
 * Base of the data sent with an EventType on the EventBus.
 */
public abstract class Event {
}
