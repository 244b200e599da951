/*
 * Checked exception carrying only a message; recording lookups by id, deletion, stopping and
 * saveEpisode declare it.
 */
package tv.fenlebex.library.managers.content.api.recording;

public class RecordingNotFoundException extends Exception {

    public RecordingNotFoundException(String s) {
        super(s);
    }
}
