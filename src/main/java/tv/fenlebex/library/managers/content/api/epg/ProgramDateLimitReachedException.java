/*
 * Checked exception carrying only a message; many EpgManager lookups declare it.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ProgramDateLimitReachedException extends Exception {

    public ProgramDateLimitReachedException(String s) {
        super(s);
    }

}
