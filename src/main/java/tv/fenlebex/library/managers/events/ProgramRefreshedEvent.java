package tv.fenlebex.library.managers.events;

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
