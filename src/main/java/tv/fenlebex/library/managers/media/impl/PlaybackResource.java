/*
 * Works out the URL to play for a resource and records whether it plays from CB. resolveUrl stores
 * the resource, then appends "&play=now" and sets the flag when the resource is an active
 * multicast window; otherwise it clears the flag. isMulticastActive reads the stored resource, so
 * resolveUrl must run first. Times are compared with System.currentTimeMillis, so startTime and
 * duration must be milliseconds.
 */
package tv.fenlebex.library.managers.media.impl;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

public class PlaybackResource {

    private static final String tag = "a";

    private long startTime;
    private long duration;
    private boolean playFromCb;
    private MediaResource resource;

    public PlaybackResource(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * E.g. startTime 1,000,000 and duration 60,000 end at 1,060,000, so this stays true while the
     * clock reads below 1,180,000.
     */
    public boolean isMulticastActive() {

        // Multicast stream whose end lies no more than two minutes in the past
        return (resource.getStreamProtocol() == StreamProtocol.MCAST &&
                (startTime + duration) > System.currentTimeMillis() - 120000);
    }

    private void setPlayFromCb(boolean playFromCb) {
        this.playFromCb = playFromCb;
    }

    public boolean isPlayFromCb() {
        return playFromCb;
    }

    public String resolveUrl(MediaResource resource) {
        this.resource = resource;
        String res = resource.getSrc();

        if(isMulticastActive()) {
            Logger.debug(tag, "Play from CB");

            res += "&play=now";
            // Set on every call, so the flag always describes the last resolved resource.
            setPlayFromCb(true);
        } else {
            setPlayFromCb(false);
        }

        return res;
    }
}
