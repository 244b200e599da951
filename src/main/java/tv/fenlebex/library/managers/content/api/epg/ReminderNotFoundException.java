/*
 * Checked exception carrying only a message; EpgManager.removeReminder declares it.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ReminderNotFoundException extends Exception {

    public ReminderNotFoundException(String s) {
        super(s);
    }
}
