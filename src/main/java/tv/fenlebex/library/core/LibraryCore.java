package tv.fenlebex.library.core;

/**
 * First step of the library start, run by InitializationManager after logging is switched and
 * before any manager starts.
 */
public final class LibraryCore {

    private LibraryCore() {
    }

    public static void initialize() {
        Logger.info("LibraryCore", "Library initialization started");
    }
}
