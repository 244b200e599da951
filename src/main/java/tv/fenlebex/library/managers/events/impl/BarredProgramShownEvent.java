/*
 * Carries the barred Program to BARRED_PROGRAM_SHOWN listeners through a public final field, with
 * no getter.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.content.api.epg.model.Program;

/**
 * Sent with BARRED_PROGRAM_SHOWN.
 */
public class BarredProgramShownEvent extends Event {

	public final Program program;

	public BarredProgramShownEvent(Program program) {
		this.program = program;
	}
}
