package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with PARENTAL_LOCKED: how hard the parental lock applies.
 */
public class Severity extends Event {

	public enum SeverityLevel {
		HARD
	}

	private final SeverityLevel level;

	public Severity(SeverityLevel level) {
		this.level = level;
	}

	public SeverityLevel getLevel() {
		return level;
	}
}
