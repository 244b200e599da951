package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with RESOURCE_CHANGED: the resource that changed on the server.
 */
public class EventHelper extends Event {

	private final ResourceType resourceType;

	public EventHelper(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * Null unless the event is a RESOURCE_CHANGED that carries its resource.
	 */
	public static ResourceType getResourceType(EventType eventType, Event event) {
		if (eventType == EventType.RESOURCE_CHANGED && event instanceof EventHelper) {
			return ((EventHelper) event).resourceType;
		}
		return null;
	}
}
