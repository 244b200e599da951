/*
 * Checked exception carrying only a message; EPG and recording lookups declare it.
 */
package tv.fenlebex.library.managers.content.api.epg;

public class ProgramNotFoundException extends Exception {

    public ProgramNotFoundException(String s) {
        super(s);
    }

}
