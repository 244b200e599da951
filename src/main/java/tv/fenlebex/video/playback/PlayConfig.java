package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * One play request: the content, its type, where to start and how the request was made. Each
 * content type has its own subclass, which VideoFragment tells apart for its access checks.
 */
public abstract class PlayConfig {

    /**
     * How a play request was made.
     */
    public enum PlayMode {
        /**
         * Started by the user; the player comes to the front.
         */
        NORMAL,
        /**
         * Started in the background of a set-top box; an open dashboard stays in front.
         */
        STB_BACKGROUND,
        /**
         * Started by a command pushed from another device.
         */
        PUSHED
    }

    private final String contentId;
    private final ContentType contentType;
    private final PlayMode type;
    private Long jumpToTime;

    protected PlayConfig(String contentId, ContentType contentType, Long jumpToTime, PlayMode type) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.jumpToTime = jumpToTime;
        this.type = type;
    }

    public String getContentId() {
        return contentId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public PlayMode getType() {
        return type;
    }

    /**
     * The start position in seconds, as MediaPlayerManager.startPlayback takes it, or null to start
     * where the player starts by default.
     */
    public Long getJumpToTime() {
        return jumpToTime;
    }

    public void setJumpToTime(long jumpToTime) {
        this.jumpToTime = jumpToTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{contentId=" + contentId + ", contentType=" + contentType
                + ", jumpToTime=" + jumpToTime + ", type=" + type + "}";
    }
}
