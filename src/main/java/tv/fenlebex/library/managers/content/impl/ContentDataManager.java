package tv.fenlebex.library.managers.content.impl;

/**
 * Sets up the managers of the content data (EPG and reminders, recordings) at start-up, so that
 * the EPG manager listens to configuration and resource changes from the beginning.
 */
public final class ContentDataManager {

    private ContentDataManager() {
    }

    public static void initialize() {
        ContentCategory.getInstance();
        RecordingManager.getInstance();
    }
}
