package tv.fenlebex.library.managers.events;

import java.util.Date;

import tv.fenlebex.library.managers.events.impl.Event;

/**
 * Event dispatched when a programs data is refreshed.
 */
public class ProgramsRefreshedEvent extends Event {
	
	/**
	 * No constructor sets this, so it stays null until a caller assigns it.
	 */
	public Date date;
	
	@Override
	public String toString() {
		return String.format("ProgramsRefreshedEvent [date: %s]", date);
	}
	
}
