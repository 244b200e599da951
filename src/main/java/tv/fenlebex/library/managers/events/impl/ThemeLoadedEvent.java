package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with THEME_LOADED: whether the theme download succeeded.
 */
public class ThemeLoadedEvent extends Event {

	public final boolean success;

	public ThemeLoadedEvent(boolean success) {
		this.success = success;
	}
}
