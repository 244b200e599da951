/*
 * Checked exception carrying only a message; callers must declare or catch it.
 */
package tv.fenlebex.library.managers.exceptions;

public class InvalidActionException extends Exception {
	
	public InvalidActionException(String message) {
		super(message);
	}
	
}
