/*
 * Builds the channel snapshot that the statistics manager adds to each flush while a channel is
 * set. It copies the channel uid and the string form of the media type at construction. It sends
 * them with the shared identity fields and no timestamp.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;

public class CurrentlyWatchedLiveTvStatEvent extends StatEvent {

	
	private String channelUid;
	private String channelType;
	

	/**
	 * Creates a 'Currently watching' event
	 * @param regionId
	 * @param deviceId
	 * @param profileId
	 * @param channelId
	 */
	public CurrentlyWatchedLiveTvStatEvent(int regionId, String deviceId, String profileId, String channelId, ChannelMediaType channel) {
		super(101, regionId, deviceId, profileId);
		
		this.channelUid = channelId;
		// The media type must be non-null, since toString is called on it here. The manager builds
		// this event only when its stored type is set.
		this.channelType = channel.toString();		
	}
	
	@Override
	public JSONObject toJson(){
		JSONObject result = new JSONObject();
		try {
			result.put("eventId", eventId);
			result.put("regionId", regionId);
			result.put("deviceUid", deviceUid);
			result.put("profileUid", profileUid);
			result.put("channelUid", channelUid);
			result.put("channelType", channelType);
			
			} catch (JSONException e) {
			e.printStackTrace();
		
		}
		
		return result;
	}

	@Override
	public String toString() {

		return String.format("CurrentlyWatchedLiveTvStatEvent [chUid: %s]", channelUid);
	}

	@Override
	public boolean isValid() {
		// Always valid, so every snapshot is sent, even one with a null id.
		return true;
	}
	
	
	
}
