package tv.fenlebex.library.managers.content.api.channel.model;

/**
 * A channel together with the category it is shown in and, for a channel the user watched
 * before, the playback position to resume at (null for live).
 */
public class ChannelResult {

    private Channel channel;
    private ChannelCategory category;
    private Long position;

    public ChannelResult(Channel channel, ChannelCategory category, Long position) {
        this.channel = channel;
        this.category = category;
        this.position = position;
    }

    public Channel getChannel() {
        return channel;
    }

    public ChannelCategory getCategory() {
        return category;
    }

    public Long getPosition() {
        return position;
    }
}
