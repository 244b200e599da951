package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.events.impl.Event;

/**
 * Event dispatched when a program data is refreshed.
 */
public class ProgramRefreshedEvent extends Event {

	/**
	 * Identifies the refreshed program; a null id prints as "null".
	 */
	public String programId;
	
	public ProgramRefreshedEvent(String programId) {
		this.programId = programId;
	}
	
	@Override
	public String toString() {
		return "ProgramRefreshedEvent [programId: " + programId + "]";
	}
	
}
