/*
 * Records one watching session of a media item as a statistics event and serializes it to JSON.
 * The constructor stamps the start time, updateDuration recomputes the elapsed seconds from that
 * stamp, and isValid accepts the event only once that duration is positive.
 */
package tv.fenlebex.library.managers.statistics.impl;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;

public class VodWatchedStatEvent extends StatEvent {

    private String infoUid;
    private String mediaUid;
    private long duration;           // in seconds
    private long startTime;

    public VodWatchedStatEvent(Integer regionId,
                               String deviceUid,
                               String profileUid,
                               String mediaUid,
                               String infoUid) {

        // invoke super constructor
        super(2, regionId, deviceUid, profileUid);

        this.mediaUid = mediaUid;
        this.infoUid = infoUid;
        this.startTime = Clock.currentTimeMillis();
        this.duration = 0L;
    }

    public void updateDuration() {
        // Recomputes from the start on each call rather than adding up, and integer division
        // truncates, so 2500 ms elapsed gives 2 and 900 ms gives 0.
        this.duration = (Clock.currentTimeMillis() - startTime) / 1000;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId",    eventId);
            json.put("regionId",   regionId);
            json.put("deviceUid",  deviceUid);
            json.put("profileUid", profileUid);
            // ts carries the start in milliseconds while duration is in seconds.
            json.put("ts",         startTime);
            json.put("infoUid",    infoUid);
            json.put("mediaUid",   mediaUid);
            json.put("duration",   duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getMediaUid() {
        return mediaUid;
    }

    @Override
    public boolean isValid() {
        // An event never passed through updateDuration, or updated within its first second, has
        // duration 0 and is invalid.
        return duration > 0 && mediaUid != null && startTime > 0;
    }

    @Override
    public String toString() {
        return String.format("VodWatchedStatEvent [content: %s, start: %d, duration: %d]",
                mediaUid,
                startTime,
                duration);
    }
}
