/*
 * Times one live channel viewing session. Construction stamps the start with Clock, stop fixes the
 * whole seconds elapsed, and toJson sends start, duration, channel uid and type with the identity
 * fields. The manager opens it when channel playback starts and calls stop before queuing it.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;

public class LiveTvWatchedStatEvent extends StatEvent {

	private String channelUid;
	private String channelType;
	private long startTime;
	private long durationSeconds;

	public LiveTvWatchedStatEvent(Integer regionId, String deviceId,
			String profileId,
			String channelId,
			ChannelMediaType channel) {
		super(1, regionId, deviceId, profileId);
		this.channelUid = channelId;
		channelType = channel.toString();
		startTime = Clock.currentTimeMillis();
		durationSeconds = 0;
	}

	public String getChannelUid(){
		return channelUid;
	}
	
	public void stop() {
           // Integer division truncates: 1999 ms gives 1 and 999 ms gives 0, which isValid
           // rejects. Calling stop again recomputes from the same start.
           durationSeconds = (Clock.currentTimeMillis() - startTime) / 1000 ;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("eventId", eventId);
			result.put("regionId", regionId);
			result.put("deviceUid", deviceUid);
			result.put("profileUid", profileUid);
			result.put("ts", startTime);
			result.put("channelUid", channelUid);
			result.put("duration", durationSeconds);
			result.put("channelType", channelType);

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return result;
	}

	@Override
	public boolean isValid() {
		// Requires every id, a positive start and at least one whole second, so a session that was
		// never stopped is skipped at flush.
		return regionId != null
				&& deviceUid != null
				&& profileUid != null
				&& durationSeconds > 0
				&& channelUid != null
				&&  startTime > 0;
	}

	@Override
	public String toString() {
		return String
				.format("LiveTVWatchedStatEvent [channelUid: %s, start: %d, duration: %d]",
						channelUid, startTime, durationSeconds);
	}


}
