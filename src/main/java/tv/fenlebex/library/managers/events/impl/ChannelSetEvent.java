/*
 * Tells CHANNEL_SET listeners which channel, by uid, was set and with which media type; both
 * values are stored as given and exposed read-only.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;

/**
 * Sent with CHANNEL_SET.
 */
public class ChannelSetEvent extends Event {

	private final String channelUid;
	private final ChannelMediaType mediaType;

	public ChannelSetEvent(String channelUid, ChannelMediaType mediaType) {
		this.channelUid = channelUid;
		this.mediaType = mediaType;
	}

	public String getChannelUid() {
		return channelUid;
	}

	public ChannelMediaType getMediaType() {
		return mediaType;
	}
}
