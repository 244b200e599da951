/*
 * Checked exception carrying only a message; scheduleProgramRecording and record declare it.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class RecordingNotAllowedException extends Exception {

    public RecordingNotAllowedException(String s) {
        super(s);
    }

}
