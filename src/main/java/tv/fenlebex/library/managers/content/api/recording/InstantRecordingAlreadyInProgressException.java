/*
 * Checked exception carrying only a message; RecordingManager.record declares it.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class InstantRecordingAlreadyInProgressException extends Exception {

    public InstantRecordingAlreadyInProgressException(String s) {
        super(s);
    }

}
