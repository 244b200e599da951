package tv.fenlebex.library.managers.content.api.channel;

/**
 * Exception thrown upon trying to access non-existing channel.
 *
 */
public class ChannelNotFoundException extends Exception {

	/**
	 * The detail message is the only data carried; no channel reference is kept.
	 */
	public ChannelNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
