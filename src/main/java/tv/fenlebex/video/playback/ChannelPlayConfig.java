/*
 * Passes the channel id up as a CHANNEL content id and keeps the category and channel number
 * alongside it. Only the category has a getter; the number appears only in toString.
 */
package tv.fenlebex.video.playback;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Plays a live channel, chosen from the given channel category (null for none).
 */
public class ChannelPlayConfig extends PlayConfig {

    private final Long categoryId;
    private final Long channelNumber;

    public ChannelPlayConfig(String channelId, Long categoryId, Long channelNumber, Long jumpToTime, PlayMode type) {
        super(channelId, ContentType.CHANNEL, jumpToTime, type);
        this.categoryId = categoryId;
        this.channelNumber = channelNumber;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    @Override
    public String toString() {
        // Appends both fields, for example "...{categoryId=null, channelNumber=7}".
        return super.toString() + "{categoryId=" + categoryId + ", channelNumber=" + channelNumber + "}";
    }
}
