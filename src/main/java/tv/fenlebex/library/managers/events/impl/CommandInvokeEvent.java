package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.messaging.model2.CommandBody;

/**
 * Sent with COMMAND_INVOKE: a command pushed by the messaging server.
 */
public class CommandInvokeEvent extends Event {

	private final CommandBody command;

	public CommandInvokeEvent(CommandBody command) {
		this.command = command;
	}

	public CommandBody getCommand() {
		return command;
	}
}
