/*
 * Times one trailer playback session. Construction stamps the start with Clock, stop fixes the
 * whole seconds elapsed, and toJson sends start, duration and mediaUid with the identity fields.
 * The manager compares getMediaUid with each new trailer PLAY to decide whether the session
 * continues.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;

public class VodTrailerWatchedStatEvent extends StatEvent {

	
	private String mediaUid;
	private long startTime;
	private long durationSeconds;
	
	public VodTrailerWatchedStatEvent(Integer regionId, String deviceId,
			String profileId, String mediaUid) {
		super(14, regionId, deviceId, profileId);

		this.mediaUid = mediaUid;
		startTime = Clock.currentTimeMillis();
		durationSeconds = 0;
	}

	public String getMediaUid(){
		return mediaUid;
	}
	
	public void stop() {
           // Truncates to whole seconds: 2500 ms gives 2, and anything under 1000 ms gives 0,
           // which fails isValid.
           durationSeconds = (Clock.currentTimeMillis() - startTime) / 1000 ;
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
			result.put("duration", durationSeconds);

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return result;
	}

	@Override
	public boolean isValid() {
		// A session that was never stopped keeps duration 0 and is skipped at flush.
		return durationSeconds > 0 && mediaUid != null && startTime > 0;
	}

	@Override
	public String toString() {
		return String.format("VodTrailerWatchedStatEvent [content: %s, start: %d, duration: %d]", mediaUid, startTime, durationSeconds);
	}
	
	
	
}
