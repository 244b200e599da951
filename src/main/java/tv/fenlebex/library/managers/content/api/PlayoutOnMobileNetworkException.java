/*
 * Checked exception that reports playback refused because the user disabled playout over a mobile
 * network.
 */
package tv.fenlebex.library.managers.content.api;

public class PlayoutOnMobileNetworkException extends Exception {

	/**
	 * Takes no arguments, so every instance carries the same fixed message.
	 */
	public PlayoutOnMobileNetworkException() {
		super("Playout on mobile network disabled by user");
	}

	@Override
	public String toString() {
		return "PlayoutOnMobileNetworkException (Playout on mobile network disabled by user)";
	}

}
