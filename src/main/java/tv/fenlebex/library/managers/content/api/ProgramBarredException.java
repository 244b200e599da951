package tv.fenlebex.library.managers.content.api;

import tv.fenlebex.library.managers.content.api.epg.model.Program;

/**
 * Exception thrown upon trying to access a barred program.
 */
public class ProgramBarredException extends Exception {

	private Program program;

	/**
	 * Constructor
	 *
	 * @param program the program that is barred
	 */
	public ProgramBarredException(Program program) {
		// The program must not be null, because its id and title are read while the super message
		// is built.
		super("Program " + program.getProgramId() + " with title " + program.getTitle() + "is barred");
		this.program = program;
	}

	@Override
	public String toString() {
		// Rebuilds the text from the stored program, so it reflects that program's current id and
		// title.
		return "ProgramBarredException (Program " + program.getProgramId() + " with title " + program.getTitle() + "is barred)";
	}
}
