/*
 * Drives the playback info overlay for recordings. Each new recording config starts a background
 * lookup of the recording, which then fills the title, share button and runtime before playback
 * starts from the beginning. Recordings other than INSTANT show their masked title and can be
 * shared as the live program they came from, found by program and channel id. Instant recordings
 * hide sharing and take their channel's name as the title; the OK action opens the loaded
 * recording through PlayerLauncher.
 */
package tv.fenlebex.video;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.helpers.ShareIntents;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.playback.PlayConfig;

public class RecordingInfoOverlay extends VodInfoOverlay {
    /**
     * Set by showRecording and null until the first lookup succeeds; onShareRequested reads it, so
     * it needs a finished lookup.
     */
    private RecordingItem recording;

    @Override
    public void onVideoChanged(final PlayConfig config) {
        super.onVideoChanged(config);

        // Only a change of content type or id counts as a new recording; a repeated config for the
        // same content starts no lookup.
        if(currentVideo == null ||
                currentVideo.getContentType() != config.getContentType() ||
                !currentVideo.getContentId().equals(config.getContentId()))
        {
            if(config.getContentType() != ContentType.RECORDING) {
                throw new IllegalArgumentException("contentType should be RECORDING");
            }

            if(config.getType() == PlayConfig.PlayMode.NORMAL) {
                showOverlay(VideoOverlayFragment.VisibilityMode.AUTO);
            }

            new AsyncLibraryTask<>(
                    new AsyncWork() {
                        @Override
                        public Object run() throws Exception {
                            return loadRecording();
                        }

                        public RecordingItem loadRecording() throws Exception {
                            return RecordingManager.getInstance().getRecordingById(config.getContentId());
                        }

                    }, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            onRecordingLoaded((RecordingItem) obj);
                        }

                        public void onRecordingLoaded(RecordingItem data) {
                            // The check compares by reference with the config stored below, so a
                            // lookup for a recording that has since been replaced is not shown.
                            if(currentVideo != config) {
                                return;
                            }
                            showRecording(data);
                        }
                    }).execute();

            currentVideo = config;
        }
    }

    @Override
    protected void onProgressChanged(Long currentMs,
            Long ticksPerSecond,
            Long totalDurationMs,
            String currentTimeString,
            String totalDurationString)
    {
        updateProgress(currentMs, totalDurationMs, currentTimeString);
    }

    @Override
    void onShareRequested() {
        // Sharing applies only to recordings other than INSTANT, the same ones whose share button
        // showRecording makes visible.
        if(recording.getType() != RecordingType.INSTANT) {
            new AsyncLibraryTask<>(
                    new AsyncWork() {
                        @Override
                        public Object run() throws Exception {
                            return loadProgramAndChannel();
                        }

                        // Both lookups run on the background thread one after the other, and
                        // either may return null.
                        public Pair<Program, Channel> loadProgramAndChannel() throws Exception {
                            Program program = ContentCategory.getInstance().getProgram(recording.getProgramId());
                            Channel channel = ContentManager.getInstance().getChannel(recording.getChannelId());

                            return new Pair<>(program, channel);
                        }
                    }, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            onPairLoaded((Pair<Program, Channel>) obj);
                        }

                        public void onPairLoaded(Pair<Program, Channel> data) {
                            // If the program or the channel is missing, nothing happens; if both
                            // exist but no intent can be built, a localized no-program message is
                            // shown instead.
                            if(data.first != null && data.second != null) {
                                Intent shareIntent = ShareIntents.createLiveShareIntent(data.first, data.second, null);
                                if(shareIntent != null) {
                                    startActivity(Intent.createChooser(shareIntent, null));
                                }
                                else {
                                    Toast.makeText(getContext(), LocalizationManager.getInstance().translate(MessageKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }).execute();
        }
    }

    @Override
    protected void onOkPressed() {
        // OK has no effect until the recording lookup has finished.
        if(recording == null) {
            return;
        }
        PlayerLauncher.openMyContent(recording.getRecordingId(),
                0L,
                recording.getSeriesUid(),
                recording.getRecordingId(),
                getActivity(),
                null);
    }

    @Override
    public void onPlaybackCompleted() {
    }

    private void showRecording(RecordingItem recording) {
        seekBar.setProgress(0);
        this.recording = recording;

        // Recordings other than INSTANT show their own title, masked through parental control
        // together with the channel id.
        if(recording.getType() != RecordingType.INSTANT) {
            shareImage.setVisibility(View.VISIBLE);
            titleView.setText(ParentalControl.maskIfLocked(recording.getTitle(), recording, recording.getChannelId()));
        }
        else {
            // INVISIBLE keeps the share button's space in the layout, unlike GONE.
            shareImage.setVisibility(View.INVISIBLE);
            // The title is filled in later from the channel name and falls back to "recording"
            // when the channel is null or the lookup fails.
            new AsyncLibraryTask<>(
                    new AsyncWork() {
                        @Override
                        public Object run() throws Exception {
                            return loadChannel();
                        }

                        public Channel loadChannel() throws Exception {
                            return ContentManager.getInstance().getChannel(recording.getChannelId());
                        }
                    }, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            onChannelLoaded((Channel) obj);
                        }

                        public void onChannelLoaded(Channel data) {
                            titleView.setText(data != null ? data.getName() : "recording");
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            titleView.setText("recording");
                        }
                    }).execute();
        }

        // The HD badge is always hidden for recordings.
        this.hdCapabilityView.setVisibility(View.GONE);
        // The cast applies to getDuration() before the division, and integer division drops the
        // remainder: 5,400,999 ms becomes 5400 seconds, which feeds both the runtime text and
        // setRuntime.
        int seconds = (int)recording.getDuration() / 1000;
        this.runtimeView.setText(formatDuration(seconds));
        setRuntime(seconds);

        playFromStart();
    }
}
