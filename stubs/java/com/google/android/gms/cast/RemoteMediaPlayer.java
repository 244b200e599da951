// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Controls the media player of the device a client is connected to and keeps the last status it
 * got from it. Every request is answered at once, and the listeners hear of each status.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    /** Status code of a request the player cannot carry out, e.g. with no media loaded. */
    private static final int STATUS_FAILED = 2100;

    private MediaStatus mediaStatus;
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    public RemoteMediaPlayer() {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaStatus != null ? mediaStatus.mediaInfo : null;
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        CastDevice device = Cast.device(client);
        device.mediaStatus = new MediaStatus(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, mediaInfo, playPosition);
        return report(device, 0);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return change(client, MediaStatus.PLAYER_STATE_PLAYING, null);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return change(client, MediaStatus.PLAYER_STATE_PAUSED, null);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return change(client, MediaStatus.PLAYER_STATE_IDLE, null);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return change(client, null, position);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return report(Cast.device(client), 0);
    }

    /**
     * Status reaches this player straight from the in-process device, not as messages.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /**
     * A null state or position keeps the current one. Without loaded media the request fails.
     */
    private PendingResult<MediaChannelResult> change(GoogleApiClient client, Integer playerState, Long position) {
        CastDevice device = Cast.device(client);
        MediaStatus current = device.mediaStatus;
        if (current == null) {
            return report(device, STATUS_FAILED);
        }
        device.mediaStatus = new MediaStatus(playerState != null ? playerState : current.playerState, current.mediaInfo,
                position != null ? position : current.streamPosition);
        return report(device, 0);
    }

    /**
     * Takes the device's status, tells the status listener, and the metadata listener too when the
     * loaded media changed.
     */
    private PendingResult<MediaChannelResult> report(CastDevice device, int statusCode) {
        MediaInfo previousMedia = getMediaInfo();
        mediaStatus = device.mediaStatus;
        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
        if (metadataListener != null && getMediaInfo() != previousMedia) {
            metadataListener.onMetadataUpdated();
        }
        final Status status = new Status(statusCode);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public JSONObject getCustomData() {
                return null;
            }
        });
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
        JSONObject getCustomData();
    }
}
