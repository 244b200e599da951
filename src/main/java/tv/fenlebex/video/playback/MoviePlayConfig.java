/*
 * Fixes the type to MOVIE; the id, start position and play mode pass through unchanged.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Plays a movie.
 */
public class MoviePlayConfig extends PlayConfig {

    public MoviePlayConfig(String contentId, Long jumpToTime, PlayMode type) {
        super(contentId, ContentType.MOVIE, jumpToTime, type);
    }
}
