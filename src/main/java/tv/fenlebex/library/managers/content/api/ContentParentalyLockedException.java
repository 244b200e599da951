package tv.fenlebex.library.managers.content.api;

/**
 * Exception thrown upon trying to access parentaly locked content.
 *
 */
public class ContentParentalyLockedException extends Exception {

	public ContentParentalyLockedException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String toString() {
		// Returns only the class name; the detail message given to the constructor is left out.
		return "ContentParentalyLockedException";
	}
}
