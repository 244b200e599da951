package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with CAST_DEVICE_ADDED (added true) and CAST_DEVICE_REMOVED (added false).
 */
public class CastDeviceEvent extends Event {

	public final long deviceId;
	public final boolean added;

	public CastDeviceEvent(long deviceId, boolean added) {
		this.deviceId = deviceId;
		this.added = added;
	}
}
