package tv.fenlebex.library.managers.content.api;

/**
 * Enum describing different types of content.
 */
public enum ContentType {
	/**
	 * Declaration order sets ordinal(), so reordering changes any ordinal-based comparison.
	 */
	PROGRAM,
	MOVIE,
	RECORDING,
	CHANNEL,
}
