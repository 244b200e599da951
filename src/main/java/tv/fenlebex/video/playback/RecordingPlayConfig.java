/*
 * Fixes the type to RECORDING; the id, start position and play mode pass through unchanged.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Plays a recording.
 */
public class RecordingPlayConfig extends PlayConfig {

    public RecordingPlayConfig(String contentId, Long jumpToTime, PlayMode type) {
        super(contentId, ContentType.RECORDING, jumpToTime, type);
    }
}
