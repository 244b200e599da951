package tv.fenlebex.library.managers.content.api.action;

import tv.fenlebex.library.managers.content.api.ContentType;

/**
 * Enum describing the different actions that can be performed with a content
 *
 */
public enum ContentAction {
	/**
	 * The positions run from 1 to 25 in declaration order, which equals ordinal() + 1. Keep them
	 * unique and in order when adding a constant.
	 */
	PARENTAL_LOCK_RESET(1), // Reset unlock time for specific content.
	PARENTAL_UNLOCK(2), // Unlock for PIN code.
	WATCH_LIVE(3), // Watch live action for tuned channel.
	PLAY(4), // Play action on movie or recording.
	SWITCH_TO_CHANNEL(5), // Channel change.
	WATCH_TRAILER(6), // Watch promo for movie or program.
	PURCHASE(7), // Purchasing a movie.
	PURCHASE_PACKAGE(8), //Purchasing a package
	RECORD(9), // Record a program with designation of channel and program data.
	DELETE_RECORDING(10), // Delete a recording with designation.
	SET_REMINDER(11), // Set reminder.
	UNSET_REMINDER(12), // Unset reminder.
	RECORD_SERIES(13), // Record a series.
	DELETE_RECORDED_SERIES(14), // Delete a recorded series.
	SAVE_RECORDING(15), // Save a recording.
	SAVE_EPISODE(16), //save episode
	FLING(17), // fling recording to receiver
	MARK_FAVORITE(18), //Mark item as favorite
	UNMARK_FAVORITE(19), //Unmark item removing it from favorite list
	RECOMMEND(20), //Recommend item to friends
	SHARE(21), //Share item
	SUBSCRIBE(22), // Subscribe to a channel
	UNSUBSCRIBE(23), // Unsubscribe from a channel
	PAY_PER_VIEW(24), // Pay per view
	PRE_ORDER(25); // Pre-order item

	private int orderedPosition;
	/**
	 * This field lives on the shared enum constant, so a value set here is seen by every holder of
	 * that constant.
	 */
	private ContentType contentType;

	ContentAction(int orderedPosition) {
		this.orderedPosition = orderedPosition;
	}

	public int getOrderedPosition() {
		return orderedPosition;
	}

	public ContentType getContentType() {
		return contentType;
	}

	/**
	 * Mutates the singleton constant. The last call wins for every caller.
	 */
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
}
