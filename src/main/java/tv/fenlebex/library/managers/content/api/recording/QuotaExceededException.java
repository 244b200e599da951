/*
 * Checked exception carrying only a message; RecordingManager.record declares it.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class QuotaExceededException extends Exception {

    public QuotaExceededException(String s) {
        super(s);
    }
}
