package tv.fenlebex.library.core;

import java.io.PrintStream;

/**
 * Receives every message that {@link Logger} writes, whether or not Logcat output is on, and
 * forwards it to the process's standard output, where the host keeps the app's log.
 */
public class LogForwarder {
	private static final LogForwarder instance = new LogForwarder(System.out);

	private final PrintStream out;

	private LogForwarder(PrintStream out) {
		this.out = out;
	}

	public static LogForwarder getInstance() {
		return instance;
	}

	public void log(int priority, String message, Throwable throwable) {
		out.println(priority + " " + message);
		if (throwable != null) {
			throwable.printStackTrace(out);
		}
	}
}
