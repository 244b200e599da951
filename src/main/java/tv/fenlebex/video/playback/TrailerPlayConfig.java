/*
 * Fixes the type to MOVIE_TRAILER, giving trailers a subclass of their own, apart from
 * MoviePlayConfig.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Plays the trailer of a movie.
 */
public class TrailerPlayConfig extends PlayConfig {

    public TrailerPlayConfig(String contentId, Long jumpToTime, PlayMode type) {
        super(contentId, ContentType.MOVIE_TRAILER, jumpToTime, type);
    }
}
