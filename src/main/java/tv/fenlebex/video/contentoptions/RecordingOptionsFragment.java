/*
 * Options dialog for a recording inside a category loaded by MyContentDataProvider, with left and
 * right stepping through the other recordings of that category. onStart reads the category,
 * recording, series and channel ids that newInstance put in the arguments, then loads the
 * category. The loaded list and the position of the requested recording are kept for stepping. A
 * parental change forces a reload of the current recording, and edits or series removal are
 * reported to the ProgressListener set with setListener.
 */
package tv.fenlebex.video.contentoptions;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.mycontent.callbacks.ProgressListener;
import tv.fenlebex.utils.DeviceHelper;

public class RecordingOptionsFragment extends RecordingOptions {

    private ProgressListener listener;
    private List<RecordingItem> recordings;
    /**
     * Position of the shown item in recordings, or -1 when the requested id was not found in the
     * last load.
     */
    private int recordingIndex = -1;

    /**
     * Arguments cached in onStart so that onParentalStateChanged and refreshAfterChange can reuse
     * them.
     */
    private long categoryId = 0L;
    private String seriesId = null;
    private String channelId = null;

    @Override
    public void onStart() {
        super.onStart();

        // Assumes the fragment was created by newInstance, since getArguments is not null-checked.
        // A missing category key reads as 0, which passes the -1 check in loadRecordings.
        Bundle args = getArguments();
        categoryId = args.getLong("SYSTEM_CATEGORY_BUNDLE_ARG");
        String recordingId = args.getString("RECORDING_BUNDLE_ARG");
        seriesId = args.getString("SERIES_BUNDLE_ARG");
        channelId = args.getString("CHANNEL_BUNDLE_ARG");

        loadRecordings(categoryId, recordingId, seriesId, channelId, false);
    }

    private void loadRecordings(long categoryId, String recordingId, String seriesId, String channelId, boolean forceReload) {
        if (categoryId == -1L || recordingId == null) {
            return;
        }

        // Without forceReload, asking again for the recording already held in mediaId does
        // nothing, so repeated onStart calls do not reload.
        if(!forceReload && recordingId.equals(mediaId)) {
            return;
        }
        showLoadingState();

        MyContentDataProvider.loadCategory(categoryId, seriesId, channelId, new MyContentDataProvider.CategoryCallback() {

            @Override
            public void onError(final Throwable exception) {
                // Errors and product results only swap the loading view for the content; the list
                // and the index stay as they were.
                loadingAnimation.setVisibility(View.GONE);
                mainContentLayout.setVisibility(View.VISIBLE);
                if (titleLayout != null) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProductsLoaded(final List<Product> products) {
                loadingAnimation.setVisibility(View.GONE);
                mainContentLayout.setVisibility(View.VISIBLE);
                if (titleLayout != null) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRecordingsLoaded(final List<RecordingItem> recordings) {
                loadingAnimation.setVisibility(View.GONE);
                mainContentLayout.setVisibility(View.VISIBLE);
                if (titleLayout != null) {
                    titleLayout.setVisibility(View.VISIBLE);
                }

                RecordingOptionsFragment.this.recordings = recordings;

                //just single item
                if (recordings.size() <= 1) {
                    if (arrowLeftView != null) {
                        arrowLeftView.setVisibility(View.INVISIBLE);
                        arrowRightView.setVisibility(View.INVISIBLE);
                    }
                } else if (arrowLeftView != null) {
                    arrowLeftView.setVisibility(View.VISIBLE);
                    arrowRightView.setVisibility(View.VISIBLE);
                }

                // mediaId changes only when the requested id is found. Otherwise it keeps its
                // previous value and recordingIndex stays -1.
                recordingIndex = -1;
                for (RecordingItem recording : recordings) {
                    // The first recording with a matching id is selected and the search stops, so
                    // a duplicate id later in the list is never reached.
                    if (recording.getRecordingId().equals(recordingId)) {
                        mediaId = recordingId;
                        recordingIndex = recordings.indexOf(recording);
                        onContentItemSelected(recording);
                        break;
                    }
                }
            }

            @Override
            public void onRemindersLoaded(final List<Reminder> reminders) {
            }

            @Override
            public void onMixedLoaded(final List<MyContentDataProvider.MixedItem> mixedItems) {
            }
        });

        if (descriptionContainer != null) {
            //scroll the description back to the top
            descriptionContainer.scrollTo(0, 0);
        }
        // These focus requests run right after loadCategory is called, not from its callbacks. The
        // later request on actionsLayout takes focus over titleView when it can, and on restricted
        // devices an empty actions layout hands focus to the description.
        titleView.requestFocus();
        actionsLayout.requestFocus();
        if (!actionsLayout.hasActions() && descriptionContainer != null) {
            if (DeviceHelper.isRestricted()) {
                descriptionContainer.requestFocus();
            }
        }

        if (arrowLeftView != null) {
            arrowLeftView.setFocusable(true);
            arrowRightView.setFocusable(true);
        }
    }

    @Override
    protected void scrollContent(final boolean next) {

        // A -1 index is first treated as 0, so stepping before any match starts from the first
        // item; with three recordings, next then selects index 1.
        if (recordingIndex == -1) {
            recordingIndex = 0;
        }

        if(recordings == null) {
            return;
        }

        // Stepping wraps around: with three recordings, next from index 2 goes to 0 and previous
        // from 0 goes to 2.
        if (next) {
            if (recordingIndex + 1 >= recordings.size()) {
                recordingIndex = 0;
            } else {
                recordingIndex++;
            }
        } else {
            if (recordingIndex - 1 < 0) {
                recordingIndex = recordings.size() - 1;
            } else {
                recordingIndex--;
            }
        }

        onContentItemSelected(recordings.get(recordingIndex));
    }

    @Override
    protected void onParentalStateChanged(final EventType reason) {
        // Passes mediaId rather than the original argument, so the reload targets the recording
        // held in mediaId, and forceReload bypasses the same-id check.
        loadRecordings(categoryId, mediaId, seriesId, channelId, true);
    }

    @Override
    protected void refreshAfterChange() {
        if (listener != null) {
            // Reports the category, series and channel that the list was loaded from.
            listener.onProgress(categoryId, seriesId, channelId);
        }
    }

    @Override
    protected void onSeriesRemoved() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    public void setListener(final ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Create new {@link RecordingOptionsFragment} with arguments
     *
     * @param systemCategoryId Long
     * @param item             recording id
     * @param seriesId         String
     * @param channelId        String
     * @return {@link RecordingOptionsFragment}
     */
    public static RecordingOptionsFragment newInstance(final Long systemCategoryId, final String item, final String seriesId, final String channelId) {
        // These keys match the ones onStart reads back.
        Bundle bundle = new Bundle();
        bundle.putLong("SYSTEM_CATEGORY_BUNDLE_ARG", systemCategoryId);
        bundle.putString("RECORDING_BUNDLE_ARG", item);
        bundle.putString("SERIES_BUNDLE_ARG", seriesId);
        bundle.putString("CHANNEL_BUNDLE_ARG", channelId);

        RecordingOptionsFragment optionsFragment = new RecordingOptionsFragment();
        optionsFragment.setArguments(bundle);
        return optionsFragment;
    }
}
