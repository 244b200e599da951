/*
 * Checked exception carrying only a message; EpgManager.addReminder declares it.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ReminderAlreadySetException extends Exception {

    public ReminderAlreadySetException(String s) {
        super(s);
    }
}
