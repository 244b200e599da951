/*
 * Holds the event type id and the region, device and profile ids shared by every statistics event;
 * subclasses add their own fields, JSON form and validity rule.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONObject;

public abstract class StatEvent {

	protected Integer eventId;
	protected Integer regionId;
	protected String deviceUid;
	protected String profileUid;
	
	public StatEvent(Integer eventId, Integer regionId, String deviceId, String profileId){
		this.eventId = eventId;
		this.regionId = regionId;
		this.deviceUid = deviceId;
		this.profileUid = profileId;
	}

	public abstract JSONObject toJson();
	public abstract boolean isValid();
	public abstract String toString();	
}
