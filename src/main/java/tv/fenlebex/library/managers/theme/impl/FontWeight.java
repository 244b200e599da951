package tv.fenlebex.library.managers.theme.impl;

/**
 * enum of available font weights
 */
public enum FontWeight {
	/**
	 * Names are the whole definition here. No font name is attached to a weight.
	 */
	REGULAR,
	BOLD,
	SEMI_BOLD,
	THIN,
	LIGHT
}
