package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with ADVERTISEMENT_PROGRESS_CHANGED: the progress (remaining advertisement time), whether
 * the advertisement may be skipped, and the ad-playing flag, false unless given.
 */
public class AdvertisementProgressChangedEvent extends Event {

	private final int progress;
	private final boolean successful;
	private final boolean adPlaying;

	public AdvertisementProgressChangedEvent(int progress, boolean successful) {
		this(progress, successful, false);
	}

	public AdvertisementProgressChangedEvent(int progress, boolean successful, boolean adPlaying) {
		this.progress = progress;
		this.successful = successful;
		this.adPlaying = adPlaying;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public boolean isAdPlaying() {
		return adPlaying;
	}
}
