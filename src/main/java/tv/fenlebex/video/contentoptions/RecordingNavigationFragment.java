/*
 * Options dialog that shows one recording given through createRecordListener and steps to
 * neighbouring recordings supplied by a RecordingProvider. The stored recording is reselected on
 * onStart and after a parental state change. When the provider has no neighbour, it is dropped and
 * the dialog is dismissed, after which stepping does nothing.
 */
package tv.fenlebex.video.contentoptions;

import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.events.impl.EventType;

public class RecordingNavigationFragment extends RecordingOptions {

    public interface RecordingProvider {

        /**
         * Get adjacent recording
         *
         * @param next boolean
         * @return {@link RecordingItem} or null
         */
        RecordingItem getAdjacentRecording(boolean next);
    }

    private RecordingProvider provider;
    /**
     * The item currently shown. scrollContent replaces it, so a later parental change reselects
     * the item the user stepped to.
     */
    private RecordingItem recording;

    @Override
    public void onStart() {
        super.onStart();
        if(recording != null) {
            onContentItemSelected(recording);
        }
    }

    public void setRecordingProvider(final RecordingProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void scrollContent(final boolean next) {
        if (provider != null) {
            RecordingItem recording = provider.getAdjacentRecording(next);
            if (recording != null) {
                this.recording = recording;
                onContentItemSelected(recording);
            } else {
                //don't just fail to move, we have a provider so we reached the limit of list
                provider = null;
                dismissDelayed();
            }
        }
    }

    @Override
    protected void onParentalStateChanged(final EventType reason) {
        if(recording != null) {
            onContentItemSelected(recording);
        }
    }

    public void createRecordListener(final RecordingItem item) {
        this.recording = item;
    }
}
