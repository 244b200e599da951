/*
 * Starts playback or opens option dialogs for EPG programs, and computes a program's progress in
 * minutes. Play requests go through playWithCallbacks. It plays the live channel for an on-now
 * program. For a started program, it checks on an async task that the channel exists and the
 * program is recorded before playing the recording. Otherwise it reports failure. playContent
 * turns any failure into opening the program options dialog.
 */
package tv.fenlebex.utils.helpers;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.concurrent.TimeUnit;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.promotions.PromotionOptionsFragment;
import tv.fenlebex.video.tracks.TrackSelectionDialog;
import tv.fenlebex.video.tracks.TrackSelector;
import tv.fenlebex.video.playback.PlayConfig;

/**
 * Provide common content actions
 */
public class ContentActions {

    /**
     * Get the minute information of a given program
     *
     * @param program program which we want to know the timing
     *
     * @return timing information for the program
     *
     */
    public static ProgramProgress getProgramTiming(Program program) {
        long programStart = program.getStartTime();
        long programEnd = program.getEndTime();

        final long duration = programEnd - programStart;
        final long elapsedTime = System.currentTimeMillis() - programStart;

        // Minutes are truncated, and elapsed is capped at the total so that a finished program
        // reads as full. For example, a 90-minute program that started 100 minutes ago gives 90 of
        // 90. A program not yet started gives a negative elapsed value, since there is no lower
        // bound.
        final int totalMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(duration);
        final int elapsedMinutes = Math.min((int) TimeUnit.MILLISECONDS.toMinutes(elapsedTime), totalMinutes);

        return new ProgramProgress(elapsedMinutes, totalMinutes);
    }

    public static void playContent(final Program program, long toffset, final MainActivity activity) {
        ContentActions.PlaybackCallback callback = new PlaybackCallback() {
            @Override
            public void onPlayed() {
            }

            @Override
            public void onFailed() {
                PlayerLauncher.openLiveChannel(program, activity);
            }
        };
        playWithCallbacks(program, toffset, activity, callback);
    }

    /**
     * Opens a promotion fragment
     *
     * @param campaignId promotion campaign id
     * @param activity main activity
     *
     */
    public static void openPromotion(long campaignId, Activity activity) {
        PromotionOptionsFragment.newInstance(campaignId).showInActivity(activity);
    }

    /**
     * Opens the video options dialog
     *
     * @param activity main activity
     * @param trackSelector track selector
     *
     */
    public static void openVideo(Activity activity, TrackSelector trackSelector, boolean fromGuide) {
        TrackSelectionDialog.newInstance(trackSelector, fromGuide).showInActivity(activity);
    }

    public static void handleAction(int action, final Program program, Long toffset, final MainActivity activity) {
        // toffset is unboxed for KEYCODE_ENTER and KEYCODE_MEDIA_PLAY_PAUSE, so it must be non-null
        // there. Any other action value does nothing.
        if (action == KeyEvent.KEYCODE_ENTER) {
            playContent(program, toffset.longValue(), activity);
        } else if (action == 2031) {
            // Action 2031 opens the options dialog directly, without trying playback.
            PlayerLauncher.openLiveChannel(program, activity);
        } else if (action == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Play/pause tries playback with no callback, so a failure shows nothing.
            playWithCallbacks(program, toffset.longValue(), activity, null);
        }
    }

    private static void playWithCallbacks(final Program program, long toffset, final MainActivity activity, final ContentActions.PlaybackCallback callback) {
        // The on-now check comes first, so a live program plays its channel at the given offset
        // rather than a recording.
        if (program.isOnNow()) {
            activity.playChannelWithId(program.getChannelId(), null, toffset, PlayConfig.PlayMode.NORMAL);
            if (callback != null) {
                callback.onPlayed();
            }
        } else if (program.hasStarted()) {
            // handle recording play
            new AsyncLibraryTask<Boolean>(new AsyncWork() {
                @Override
                public Boolean run() throws Exception {
                    // The result is true only when the channel lookup is non-null and the program
                    // is recorded. The recording check is skipped when the channel is missing.
                    return ContentManager.getInstance().getChannel(program.getChannelId()) != null
                            && RecordingManager.getInstance().isRecorded(program.getProgramId());
                }
            }, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    if (success) {
                        // Recordings are played in PUSHED mode, and toffset is not used on this
                        // path.
                        activity.playRecording(program.getProgramId(), null, PlayConfig.PlayMode.PUSHED);
                        if (callback != null) {
                            callback.onPlayed();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // A false result and an error both end in onFailed, so callers cannot tell a
                    // missing recording from a failed lookup.
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }).execute();
        } else {
            // Programs that have not started cannot be played, so only the failure callback runs.
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * Reports the outcome of a play request. onPlayed runs right after the play call returns.
     */
    private interface PlaybackCallback {
        void onPlayed();

        void onFailed();
    }
}
