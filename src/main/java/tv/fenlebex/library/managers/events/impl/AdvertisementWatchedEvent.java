/*
 * Carries watched advertisement uids to ADVERTISEMENT_WATCHED listeners, which cast the Event to
 * read them.
 */
package tv.fenlebex.library.managers.events.impl;

import java.util.List;

/**
 * Sent with ADVERTISEMENT_WATCHED.
 */
public class AdvertisementWatchedEvent extends Event {

	private final List<Long> advertisementUids;

	public AdvertisementWatchedEvent(List<Long> advertisementUids) {
		// Stored by reference, so later changes to the caller's list show through the getter.
		this.advertisementUids = advertisementUids;
	}

	public List<Long> getAdvertisementUids() {
		return advertisementUids;
	}
}
