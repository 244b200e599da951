package tv.fenlebex.library.managers.media.api.model;

/**
 * This enum contains different content types
 */
public enum ContentType {
    /**
     * Every constant added here must also be handled wherever callers branch on content type.
     */
    CHANNEL,
    PROGRAM,
    MOVIE,
    MOVIE_TRAILER,
    RECORDING,
    YOUTUBE_VIDEO,
    SVOD
}
