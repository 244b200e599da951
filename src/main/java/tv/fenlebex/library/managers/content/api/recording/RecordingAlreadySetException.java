/*
 * Checked exception carrying only a message; scheduleProgramRecording and record declare it.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class RecordingAlreadySetException extends Exception {

    public RecordingAlreadySetException(String s) {
        super(s);
    }

}
