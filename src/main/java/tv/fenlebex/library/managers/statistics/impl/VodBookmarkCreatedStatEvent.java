/*
 * Records a bookmark added on content as a single moment. It sends the content uid as mediaUid and
 * the creation time as ts with the identity fields. The manager creates it only for USER
 * bookmarks.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;

public class VodBookmarkCreatedStatEvent extends StatEvent {

	private String mediaUid;
	private long startTime;
	
	public VodBookmarkCreatedStatEvent(Integer regionId, String deviceId,
			String profileId, String mediaUid) {
		super(7, regionId, deviceId, profileId);
		
		this.mediaUid=mediaUid;
		this.startTime = Clock.currentTimeMillis();
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("eventId",eventId);
			result.put("regionId", regionId);
			result.put("deviceUid", deviceUid);
			result.put("profileUid", profileUid);
			result.put("ts", startTime);
			result.put("mediaUid", mediaUid);

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return result;
	}

	@Override
	public boolean isValid() {
		// Only the content uid is checked; identity fields and the timestamp are not.
		return mediaUid != null;
	}

	@Override
	public String toString() {
		return String.format("VodBookmarkCreatedStatEvent [content: %s, start: %d]", mediaUid, startTime);
	}
	
}
