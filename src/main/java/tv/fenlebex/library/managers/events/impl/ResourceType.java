package tv.fenlebex.library.managers.events.impl;

/**
 * A server-side resource named in a RESOURCE_CHANGED push message ("resource" field).
 */
public enum ResourceType {
	ACTIVE_SUBSCRIPTIONS,
	FAVOURITE_MOVIES,
	FAVOURITE_PRODUCTS,
	PURCHASED_PRODUCTS,
	REMINDERS
}
