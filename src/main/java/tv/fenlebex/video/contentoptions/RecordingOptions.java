/*
 * Fills an options dialog for one recording and builds its action buttons. onContentItemSelected
 * resets per-recording state and fills the title, duration and date at once. It also starts a
 * program lookup for the description and image, and a channel lookup for the channel details and
 * lock. It then calls loadRelatedContent, which clears the actions and fetches the recording's
 * actions in the background. Each action is mapped to a click handler, and the results are shown.
 * Delete, save-episode and series-delete handlers run their work on background tasks, then reload
 * actions, call the overridable hooks and dismiss or show an error. mediaId feeds the fling item,
 * and channelLocked keeps a locked channel's image on screen.
 */
package tv.fenlebex.video.contentoptions;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import common.TimeRangeFormatter;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.fling.FlingProvider;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.RecordingEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ShareIntents;
import tv.fenlebex.video.VodInfoOverlay;
import tv.fenlebex.video.layouts.ActionItem;
import tv.fenlebex.video.playback.PlayConfig;

public abstract class RecordingOptions extends AbstractProgramOptionsDialogFragment {

    // Member variables
    protected String mediaId = null;
    /**
     * Set to true only by the channel callback, and reset for each newly selected recording.
     */
    private boolean channelLocked = false;

    protected void onContentItemSelected(final RecordingItem recording) {

        // Kept for getFlingContainer, which builds its item from the last selected recording.
        mediaId = recording.getRecordingId();
        // Reset so a lock found for the previous recording does not block this one's image.
        channelLocked = false;

        // descriptionTitleView is optional and null-checked; descriptionView is assumed present.
        // The text is cleared so a blank new description leaves nothing stale.
        if (descriptionTitleView != null) descriptionTitleView.setVisibility(View.GONE);
        descriptionView.setText("");
        titleView.setText(ParentalControl.maskIfLocked(recording.getTitle(), recording, recording.getChannelId()));

        // Instant recordings get a fixed image and no program lookup, so their description stays
        // empty.
        if (recording.getType() != RecordingType.INSTANT) {
            // Load the program data in order to fill the description
            new AsyncLibraryTask<Program>(new AsyncWork<Program>() {
                @Override
                public Program run() throws Exception {
                    return ContentCategory.getInstance().getLiveProgram(recording.getProgramId());
                }
            }, new ResponseCallback<Program>() {
                @Override
                public void onSuccess(Program program) {
                    onProgramLoaded(program);
                }

                public void onProgramLoaded(Program program) {
                    // A null program leaves the description hidden and the image unchanged.
                    if (program != null) {
                        String description = ParentalControl.maskIfLocked(program.getDescription(), program, program.getChannelId());
                        // The test runs after masking, so a description that masks to blank keeps
                        // its header hidden.
                        if (StringUtils.isNotBlank(description)) {
                            if (descriptionTitleView != null) descriptionTitleView.setVisibility(View.VISIBLE);
                            descriptionView.setText(description);
                        }

                        // Load the recording image
                        program.loadImage(contentImage, new ImageCallback() {
                            @Override
                            public void onImageLoaded(BitmapDrawable bitmap) {
                                // The two lookups' callbacks are not ordered here. If the channel
                                // loads first and is locked, this skips the image. If the image
                                // comes first, the channel callback then replaces it, so the
                                // locked image wins either way.
                                if (!channelLocked)
                                    contentImage.setImageDrawable(bitmap);
                            }
                        });
                    }
                }
            }).execute();
        } else {
            // Set instant recording image
            contentImage.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageConstants.INSTANT_RECORDING_IMAGE));
        }

        new AsyncLibraryTask<Channel>(new AsyncWork<Channel>() {
            @Override
            public Channel run() throws Exception {
                return ContentManager.getInstance().getChannel(recording.getChannelId());
            }
        }, new ResponseCallback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                onChannelLoaded(channel);
            }

            public void onChannelLoaded(Channel channel) {
                if (channel != null) {
                    // currentChannelId is inherited state, set from the loaded channel rather than
                    // the recording.
                    currentChannelId = channel.getId();
                    // Replacing the drawable here covers a program image that may already be
                    // shown.
                    if (ParentalControl.isLocked(channel, channel.getId())) {
                        channelLocked = true;
                        contentImage.setImageDrawable(ThemeHelper.getBitmapDrawable(ImageConstants.LOCKED_CONTENT_IMAGE));
                    }

                    channelNameText.setText(channel.getName());
                    channelNumberText.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber().intValue()));

                    if (channelImage != null) {
                        channel.loadImage(channelImage, new ImageCallback() {
                            @Override
                            public void onImageLoaded(BitmapDrawable bitmap, ImageView view) {
                                // The loaded image goes to channelImage only when the loader
                                // passes a view back.
                                if (view != null)
                                    channelImage.setImageDrawable(bitmap);
                            }
                        });
                    }

                    // The channel name and number change only when the channel is non-null.
                }
            }
        }).execute();

        // Calculate the durations
        String duration = VodInfoOverlay.formatDuration((int) recording.getDuration() / 1000);
        propertiesView.setText(duration);

        // Optional view; when absent, the start and end times are not formatted at all.
        if (dateTimeText != null) {
            String dateTime = LocalizationManager.getInstance().formatDateTime(recording.getStart(), true);
            String dateTimePlayback = TimeRangeFormatter.format(dateTime, recording.getStart(), recording.getEnd());
            dateTimeText.setText(dateTimePlayback);
        }

        // False: a new selection reloads actions without locking the arrows.
        loadRelatedContent(recording, false);
    }

    /**
     * keepExistingPosition is true only on reloads after a save or a series delete. The arrows are
     * then unfocusable while loading, and both callbacks make them focusable again. arrowRightView
     * is assumed to exist whenever arrowLeftView does.
     */
    private void loadRelatedContent(final RecordingItem recording, final boolean keepExistingPosition) {
        if (keepExistingPosition && arrowLeftView != null) {
            arrowLeftView.setFocusable(false);
            arrowRightView.setFocusable(false);
        }

        // Focus moves to the title before the actions are hidden, so it does not stay on a button
        // that was removed.
        actionsLayout.clearActions();
        titleView.requestFocus();
        actionsLayout.setVisibility(View.GONE);

        actionsLoadingAnimation.setVisibility(View.VISIBLE);

        new AsyncLibraryTask<List<ContentAction>>(new AsyncWork<List<ContentAction>>() {
            @Override
            public List<ContentAction> run() throws Exception {
                return fetchActions();
            }

            public List<ContentAction> fetchActions() {
                // RecordingOrderSorter is passed as the listener; its onItemsLoaded sorts actions
                // by ordered position.
                return ContentOptionsProvider.getInstance().getRecordingActions(recording.getRecordingId(), new RecordingOrderSorter());
            }
        }, new ResponseCallback<List<ContentAction>>() {
            @Override
            public void onSuccess(List<ContentAction> actions) {
                onActionsLoaded(actions);
            }

            public void onActionsLoaded(List<ContentAction> actions) {
                actionsLayout.setContentType(ContentType.RECORDING);

                ArrayList<ActionItem> actionItems = new ArrayList<>();
                // True once any action in the default case has been added to the layout by
                // setupActionLayout itself.
                boolean hasExtraAction = false;
                for (ContentAction action : actions) {
                    switch (action) {
                        case PLAY:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainActivity activity = (MainActivity) getActivity();
                                    // The cast gives the missing offset its Long type.
                                    activity.playRecording(recording.getRecordingId(), (Long) null, PlayConfig.PlayMode.NORMAL);
                                }
                            }));
                            break;
                        case FLING:
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    flingLayout.show(new FlingProvider() {
                                        @Override
                                        public FlingItem fetch() {
                                            return getFlingContainer();
                                        }
                                    });
                                }
                            }));
                            break;
                        case DELETE_RECORDING:
                            // createRecordListener is the one that deletes the recording.
                            actionItems.add(new ActionItem(action, createRecordListener(recording)));
                            break;
                        case SAVE_EPISODE:
                            // createDeleteRecordingListener is the one that saves the episode.
                            actionItems.add(new ActionItem(action, createDeleteRecordingListener(recording)));
                            break;
                        case DELETE_RECORDED_SERIES:
                            // createRecordSeriesListener deletes the recorded series.
                            actionItems.add(new ActionItem(action, createRecordSeriesListener(recording)));
                            break;
                        case SHARE:
                            // Taken while actions are built and used later only for the toast.
                            final Context applicationContext = getActivity().getApplicationContext();
                            actionItems.add(new ActionItem(action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A click on an instant recording does nothing, because there
                                    // is no program to share.
                                    if (recording.getType() != RecordingType.INSTANT) {
                                        fullScreenProgress.showProgress();
                                        new AsyncLibraryTask<Pair<Program, Channel>>(new AsyncWork<Pair<Program, Channel>>() {
                                            @Override
                                            public Pair<Program, Channel> run() throws Exception {
                                                return fetchShareData();
                                            }

                                            public Pair<Program, Channel> fetchShareData() throws Exception {
                                                // Uses getProgram here, while the description lookup
                                                // uses getLiveProgram.
                                                Program program = ContentCategory.getInstance().getProgram(recording.getProgramId());
                                                Channel channel = ContentManager.getInstance().getChannel(recording.getChannelId());
                                                return new Pair<>(program, channel);
                                            }
                                        }, new ResponseCallback<Pair<Program, Channel>>() {
                                            @Override
                                            public void onSuccess(Pair<Program, Channel> result) {
                                                onShareDataLoaded(result);
                                            }

                                            public void onShareDataLoaded(Pair<Program, Channel> result) {
                                                // The progress is hidden before the checks, so it
                                                // goes away even when nothing is shared.
                                                fullScreenProgress.hide();
                                                // If either lookup returned null, the click ends
                                                // silently with no share and no message.
                                                if (result.first != null && result.second != null) {
                                                    Intent shareIntent = ShareIntents.createLiveShareIntent(result.first, result.second, null);
                                                    if (shareIntent != null) {
                                                        startActivity(Intent.createChooser(shareIntent, null));
                                                    } else {
                                                        Toast.makeText(applicationContext, LocalizationManager.getInstance().translate(MessageKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        }).execute();
                                    }
                                }
                            }));
                            break;
                        default:
                            // Default actions are handed to setupActionLayout, which reports
                            // whether it added one.
                            hasExtraAction |= setupActionLayout(action, actionsLayout);
                            break;
                    }
                }
                actionsLoadingAnimation.setVisibility(View.GONE);

                // Any fetched action makes the layout visible: a list holding one default action
                // that setupActionLayout refused still shows the layout, with an empty item list.
                if (actions.size() > 0 || hasExtraAction) {
                    actionsLayout.setActions(actionItems);
                    actionsLayout.setVisibility(View.VISIBLE);
                } else
                    actionsLayout.setVisibility(View.GONE);

                // Focus goes to the actions first, and falls back to the description container
                // when there are none.
                actionsLayout.requestFocus();
                if (!actionsLayout.hasActions() && descriptionContainer != null)
                    descriptionContainer.requestFocus();

                if (keepExistingPosition && arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // The action layout stays hidden, as it was set at the start of the reload.
                actionsLoadingAnimation.setVisibility(View.GONE);
                if (keepExistingPosition && arrowLeftView != null) {
                    arrowLeftView.setFocusable(true);
                    arrowRightView.setFocusable(true);
                }
            }
        }).execute();
    }

    /**
     * An exception from the delete reaches onFailure; otherwise the work returns true. On success
     * the refresh hook runs and a delayed dismiss is scheduled. A RECORDING_DELETED event then
     * carries the recording id, channel id and type.
     */
    private View.OnClickListener createRecordListener(final RecordingItem recording) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return deleteRecording();
                    }

                    public Boolean deleteRecording() throws Exception {
                        RecordingManager.getInstance().deleteRecording(recording.getRecordingId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        onDeleteResult(result);
                    }

                    public void onDeleteResult(Boolean result) {
                        if (result) {
                            // Progress is paused, not hidden, because the dialog is about to be
                            // dismissed.
                            pauseFullScreenProgress();

                            refreshAfterChange();
                            dismissDelayed();

                            // Broadcast the deleted recording
                            RecordingEvent recordingEvent = new RecordingEvent(recording.getRecordingId(), recording.getChannelId(), recording.getType());
                            EventBus.getInstance().dispatch(EventType.RECORDING_DELETED, recordingEvent);
                        } else
                            showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Saving an episode keeps the dialog open: actions reload with the arrows locked, and then the
     * refresh hook runs. Failures reuse the remove-record error message.
     */
    private View.OnClickListener createDeleteRecordingListener(final RecordingItem recording) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return saveEpisode();
                    }

                    public Boolean saveEpisode() throws Exception {
                        RecordingManager.getInstance().saveEpisode(recording.getRecordingId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        onSaveResult(result);
                    }

                    public void onSaveResult(Boolean result) {
                        if (result) {
                            hideFullScreenProgress();
                            loadRelatedContent(recording, true);

                            refreshAfterChange();
                        } else
                            showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }
                }).execute();
            }
        };
    }

    /**
     * Deletes the whole series by series uid and channel id. It reloads actions, calls
     * onSeriesRemoved, then dismisses the dialog after a delay.
     */
    private View.OnClickListener createRecordSeriesListener(final RecordingItem recording) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return deleteSeries();
                    }

                    public Boolean deleteSeries() throws Exception {
                        RecordingManager.getInstance().deleteRecordedSeries(recording.getSeriesUid(), recording.getChannelId());
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        onSeriesResult(result);
                    }

                    public void onSeriesResult(Boolean result) {
                        if (result) {
                            pauseFullScreenProgress();
                            loadRelatedContent(recording, true);

                            onSeriesRemoved();

                            // Dismiss the option dialog
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            }, 1250);

                        } else
                            showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                    }
                }).execute();
            }
        };
    }

    @Override
    protected FlingItem getFlingContainer() {
        // Fully qualified because a different ContentType is imported. mediaId is null until a
        // recording has been selected.
        return new FlingItem(mediaId, tv.fenlebex.library.managers.media.api.model.ContentType.RECORDING, null);
    }

    // Overridable hooks
    protected void refreshAfterChange() {
    }

    /**
     * Empty by default; it is called only after a successful series delete.
     */
    protected void onSeriesRemoved() {
    }

}
