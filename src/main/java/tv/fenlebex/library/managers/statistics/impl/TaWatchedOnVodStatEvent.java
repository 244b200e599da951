/*
 * Records one watched advertisement as a single moment. The ad uid and the creation time from
 * Clock are sent with the identity fields, with no duration. The manager creates one per uid in an
 * advertisement-watched event.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;

public class TaWatchedOnVodStatEvent extends StatEvent{

	private long adUid = 0;
	private long startTime = 0;
	
	public TaWatchedOnVodStatEvent(Integer regionId, String deviceId,
			String profileId, long adUid) {
		super(18, regionId, deviceId, profileId);
		
		this.adUid=adUid;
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
			result.put("adUid", adUid);

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return result;
	}

	@Override
	public boolean isValid() {
		// Only uid and time are checked, so a uid of zero or less is skipped at flush while null
		// identity fields pass.
		return adUid > 0 && startTime > 0;
	}

	@Override
	public String toString() {
		return String.format("TAWatchedOnVodStatEvent [advertisementId: %d, start: %d]", adUid, startTime);
	}

	
}
