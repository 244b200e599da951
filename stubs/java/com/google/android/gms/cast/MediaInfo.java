// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * A media item as loaded onto a device: the stream with its type, metadata and the sender's
 * custom data.
 */
public final class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private JSONObject customData;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mediaInfo.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
