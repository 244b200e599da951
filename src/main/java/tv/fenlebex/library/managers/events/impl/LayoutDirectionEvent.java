package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with LAYOUT_DIRECTION_CHANGED: whether the new direction is right-to-left.
 */
public class LayoutDirectionEvent extends Event {

	private final boolean rtl;

	public LayoutDirectionEvent(boolean rtl) {
		this.rtl = rtl;
	}

	public boolean isRtl() {
		return rtl;
	}
}
