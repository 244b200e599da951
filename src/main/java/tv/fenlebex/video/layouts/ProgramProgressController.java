/*
 * Drives the player's program strip: a seek bar, start and end clock labels, a two-title flipper,
 * and a label that shows the wall-clock time under the seek thumb. Callers push the shown program,
 * the playing program, the player state and progress, and updateSeekBar lays the bar out for live,
 * past, upcoming or non-playing programs. Timeshift is enabled only after an asynchronous
 * channel-expiration lookup returns non-null. Fast-forward and rewind compute a target, hold it in
 * seekPosition and ask the RemoteActionCallbacks to seek, switch program or go live. While
 * seekPosition is not -1, player progress updates are ignored, and seekCallback clears it again.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.details.ChannelExpiration;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekDirection;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.FadeUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.callbacks.PlayerEventListener;
import tv.fenlebex.video.callbacks.RemoteActionCallbacks;
import tv.fenlebex.video.playback.PlayConfig;
import tv.mult.fasternet.mobile.R;

public class ProgramProgressController implements EventListener {
    private static final String LOG_TAG = "c";

    /**
     * Static, so each new controller overwrites the padding used by every instance when placing
     * the thumb and paused labels.
     */
    private static int seekThumbPadding;
    private final VideoSeekBarLayout seekBar;
    private final TextView startTimeView;
    private final TextView endTimeView;
    private final ViewFlipper titleFlipper;
    private final TextView titleOne;
    private final TextView titleTwo;
    private final TextView pausedTimeLabel;
    private final TextView thumbLabel;
    private final RemoteActionCallbacks playbackController;
    private final Animation slideInLeft;
    private final Animation slideOutRight;
    private final Animation slideInRight;
    private final Animation slideOutLeft;
    private final Animation slideInUp;
    private final Animation slideOutDown;
    private final Animation slideInDown;
    private final Animation slideOutUp;

    /**
     * Pending seek target in milliseconds from the start of currentProgram; -1 means no drag or
     * skip is pending. The seek bar itself counts in seconds from program start.
     */
    private long seekPosition = -1;

    public enum AnimateDirection {ANIMATE_LEFT, ANIMATE_RIGHT, ANIMATE_DOWN, ANIMATE_UP, ANIMATE_NONE}

    /**
     * currentProgram is the program on screen, set by animateToProgram; nowPlaying is the program
     * the player plays, set by setProgram. They differ while the user browses other programs.
     */
    private Program currentProgram;
    private tv.fenlebex.library.managers.content.api.channel.model.Channel channel;
    private Program nowPlaying;
    private PlaybackState playerState = PlaybackState.INIT;

    /**
     * subTitle is only themed here and is not kept. The controller registers itself for parental
     * lock and unlock events, which onEvent uses to redraw the title.
     */
    public ProgramProgressController(final Context context, VideoSeekBarLayout seekBarLayout, final PlayerEventListener onSeekListener,
                                     final RemoteActionCallbacks playbackController, TextView startTimeView, TextView endTimeView,
                                     ViewFlipper titleFlipper, TextView titleOne, TextView titleTwo, TextView subTitle, TextView pausedTimeLabel, final TextView thumbLabel) {
        seekBar = seekBarLayout;
        seekBar.setOnSeekListener(onSeekListener);
        this.startTimeView = startTimeView;
        this.endTimeView = endTimeView;
        this.titleFlipper = titleFlipper;
        this.titleOne = titleOne;
        this.titleTwo = titleTwo;
        this.pausedTimeLabel = pausedTimeLabel;
        this.thumbLabel = thumbLabel;
        this.playbackController = playbackController;

        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        slideInUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
        slideOutDown = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
        slideInDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
        slideOutUp = AnimationUtils.loadAnimation(context, R.anim.slide_out_up);

        ThemeConfig themeConfig = ThemeConfig.create() .setTextColor("color-text");
        ThemeHelper.applyTheme(this.startTimeView, themeConfig);
        ThemeHelper.applyTheme(this.endTimeView, themeConfig);
        ThemeHelper.applyTheme(this.titleOne, themeConfig);
        ThemeHelper.applyTheme(this.titleTwo, themeConfig);
        ThemeHelper.applyTheme(this.thumbLabel, themeConfig);
        ThemeHelper.applyTheme(subTitle, themeConfig);
        // The shared config is extended only after the other views are themed, so only
        // pausedTimeLabel gets the player background and the XL text size.
        themeConfig.setBackgroundColor("color-player")
                .setTextSizeRes(R.dimen.font_size_xl);
        ThemeHelper.applyTheme(this.pausedTimeLabel, themeConfig);


        seekThumbPadding = context.getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_padding_width);

        EventBus.getInstance().register(this, true,
                new EventType[]{EventType.PARENTAL_LOCKED, EventType.PARENTAL_UNLOCKED});
    }

    /**
     * Applied only when no seek is pending, a program is shown, and either programId names the
     * shown program or programId is null and the shown program is the playing one. A position
     * below 1 is raised to 1, and with progress of at least 1 updateThumbLabel may make the thumb
     * label visible.
     */
    public void updateProgress(Long currentPos, Long bufferedPos, Long length, String programId) {
        if (seekPosition == -1 && currentProgram != null && (programId == null && nowPlaying != null && nowPlaying.getProgramId().equals(currentProgram.getProgramId()) || currentProgram.getProgramId().equals(programId))) {
            seekBar.setMax(length.intValue());
            if(currentPos < 1) currentPos = 1L;
            seekBar.setProgress(currentPos.intValue());
            seekBar.setSecondaryProgress(bufferedPos.intValue());
            updateThumbLabel(currentPos.intValue());
        }
    }

    /**
     * seekPosition is in milliseconds from program start. The edge is the program's end if it has
     * already ended, otherwise now. Example: program started 10:00, now 10:30, edge 1,800,000 ms;
     * a target of 1,798,100 leaves 1,900 ms, which truncates to 1 s and gives true, while 2,000 ms
     * gives false. Targets past the edge give a negative value and are also near.
     */
    public boolean isNearLiveEdge(long seekPosition) {
        // Adjust for Program end time in the past
        long progEnd = 0;
        long progStart = currentProgram.getStartTime();
        if(currentProgram.getEndTime() < System.currentTimeMillis()) {
            progEnd = currentProgram.getEndTime() - progStart;
        } else {
            progEnd = System.currentTimeMillis() - progStart;
        }

        return TimeUnit.MILLISECONDS.toSeconds(progEnd - seekPosition) <= 1;
    }

    /**
     * Compares whole seconds elapsed since program start with the bar's progress, also in seconds.
     * It needs a non-null currentProgram.
     */
    public boolean isAtLiveEdge() {
        long currentProgress = seekBar.getProgress();

        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - currentProgram.getStartTime() ) - currentProgress <= 1;
    }

    @Override
    public void onEvent(EventType type, Event event) {
        switch (type) {
            case PARENTAL_LOCKED:
            case PARENTAL_UNLOCKED:
                // ANIMATE_NONE rewrites the visible title in place, so the parental mask follows
                // the lock without a slide.
                animateToProgram(currentProgram, AnimateDirection.ANIMATE_NONE);
                break;
        }
    }

    /**
     * Runs the expiration lookup off the calling flow. A null expiration aborts the skip, and both
     * currentProgram and nowPlaying are dereferenced in the callback.
     */
    public void fastForward() {
        new AsyncLibraryTask<ChannelExpiration>(() -> tv.fenlebex.library.managers.content.impl.RecordingManager.getInstance().getChannelExpiration(currentProgram.getChannelId()), new ResponseCallback<ChannelExpiration>() {
            @Override
            public void onSuccess(ChannelExpiration expiration) {
                if(expiration == null) {
                    return;
                }
                // True when the user has browsed to a program other than the one playing, so the
                // skip must load that program rather than seek.
                boolean isSwitchingProgram = !Objects.equals(currentProgram.getProgramId(), nowPlaying.getProgramId());

                long progStart = currentProgram.getStartTime();
                long currentProgress = 0;
                // The start point comes from a pending seek first, so repeated presses add up.
                // Otherwise it is the live position for live streams, or the player's position
                // converted from seconds.
                if(isSeeking()) {
                    currentProgress = seekPosition;
                } else if(playerState == PlaybackState.LIVE_STREAMING)
                {
                    currentProgress = System.currentTimeMillis() - progStart;
                }
                else {
                    currentProgress = TimeUnit.SECONDS.toMillis(MediaPlayerManager.getInstance().getCurrentPosition());
                }
                // Default limit is the program's full length in milliseconds from its start.
                long endOfProg = currentProgram.getEndTime() - progStart;

                // Cap at the live edge while the playing program is still on
                if (currentProgram.getProgramId().equals(nowPlaying.getProgramId()) && nowPlaying.isOnNow()) {
                    endOfProg = System.currentTimeMillis() - progStart;
                }

                // How far one step goes is left to MediaPlayerManager; this code only supplies the
                // start point and the limit.
                long newPos = MediaPlayerManager.getInstance().calculateSeekPosition(SeekDirection.FORWARD, currentProgress, endOfProg);

                // Storing the target marks a seek as pending, so updateProgress stops moving the
                // bar until seekCallback or cancelSeek resets it.
                seekPosition = newPos;

                // Update seek bar
                seekBar.setProgress((int)TimeUnit.MILLISECONDS.toSeconds(seekPosition));

                showThumbLabel();
                updateThumbLabel((int)TimeUnit.MILLISECONDS.toSeconds(seekPosition));

                // Example: 20 minutes into a live program with the edge at 30 minutes, a target at
                // 25 minutes is not near, so the code seeks or switches. A target at 30 minutes
                // goes to the live-edge branch instead.
                if( ! isNearLiveEdge(newPos) ) {
                    // Not true live yet
                    if(isSwitchingProgram) {
                        playProgramAt(currentProgram.getProgramId(), seekPosition);
                    }
                    else {
                        seekTo(seekPosition);
                    }
                } else {
                    // We are at the Live Edge
                    if(currentProgram.getEndTime() < System.currentTimeMillis()) {
                        // The program has already ended, so reaching its end continues with the
                        // following program from its start.
                        playNextProgram(currentProgram.getProgramId());
                    } else if(playerState != PlaybackState.LIVE_STREAMING) {
                        // The program is still on but the player is not live, so the channel id is
                        // passed to playProgram to return to live.
                        playProgram(currentProgram.getChannelId());
                    } else {
                        // Already live, so there is nothing to seek; the pending target is
                        // dropped.
                        cancelSeek();
                    }
                }
            }
        }).execute();
    }

    /**
     * Looks up the program after programId and plays it from position 0 through playProgramAt.
     */
    private void playNextProgram(String programId) {
        Logger.debug(LOG_TAG, "Try to play next program...");
        new AsyncLibraryTask<Program>(() -> tv.fenlebex.library.managers.content.impl.ContentCategory.getInstance().getNextProgram(programId), new ResponseCallback<Program>() {
            @Override
            public void onSuccess(Program data) {
                playProgramAt(data.getProgramId(), 0);
            }
        }).execute();

    }

    public boolean isSeeking() {
        return seekPosition !=  -1;
    }

    /**
     * Mirrors fastForward but without the live-edge handling. When switching programs with no seek
     * pending, the start point is the end of the browsed program, so the first rewind lands near
     * its end.
     */
    public void rewind() {
        new AsyncLibraryTask<ChannelExpiration>(new AsyncWork() {
            @Override
            public Object run() throws Exception {
                return fetchExpiration();
            }

            public ChannelExpiration fetchExpiration() throws java.lang.Exception {
                return tv.fenlebex.library.managers.content.impl.RecordingManager.getInstance().getChannelExpiration(currentProgram.getChannelId());
            }
        }, new ResponseCallback<ChannelExpiration>() {
            @Override
            public void onSuccess(ChannelExpiration expiration) {
                if(expiration == null) {
                    return;
                }
                boolean isSwitchingProgram = !Objects.equals(currentProgram.getProgramId(), nowPlaying.getProgramId());

                long progStart = currentProgram.getStartTime();
                long currentProgress = 0;
                if(isSeeking()) {
                    currentProgress = seekPosition;
                } else if(isSwitchingProgram) {
                    currentProgress = currentProgram.getDurationInMillis();
                }
                else if(playerState == PlaybackState.LIVE_STREAMING)
                {
                    currentProgress = System.currentTimeMillis() - progStart;
                }
                else {
                    currentProgress = TimeUnit.SECONDS.toMillis(MediaPlayerManager.getInstance().getCurrentPosition());
                }
                // No live-edge cap here, because rewinding moves away from the edge.
                long endOfProg = currentProgram.getEndTime() - progStart;

                seekPosition = MediaPlayerManager.getInstance().calculateSeekPosition(SeekDirection.REWIND, currentProgress, endOfProg);

                // Update seek bar
                seekBar.setProgress((int)TimeUnit.MILLISECONDS.toSeconds(seekPosition));

                showThumbLabel();
                updateThumbLabel((int)TimeUnit.MILLISECONDS.toSeconds(seekPosition));

                // Every rewind ends in a seek or a program switch; neither path goes live.
                if(isSwitchingProgram) {
                    playProgramAt(currentProgram.getProgramId(), seekPosition);
                }
                else {
                    seekTo(seekPosition);
                }

            }
        }).execute();
    }

    /**
     * Returns -1 when no seek is pending.
     */
    public Long getSeekPosition() {
        return seekPosition;
    }

    /**
     * A drag on the seek bar starts at the bar's position. Like a pending skip, it keeps player
     * updates from moving the bar until stopSeeking.
     */
    public void startSeeking() {
        // Converts the bar's seconds to milliseconds to match seekPosition's unit.
        seekPosition = TimeUnit.SECONDS.toMillis(seekBar.getProgress());
    }

    /**
     * progress is the dragged position in seconds from program start.
     */
    public void setSeekPosition(int progress) {
        seekPosition = TimeUnit.SECONDS.toMillis(progress);
        updateThumbLabel(progress);
    }

    /**
     * The drag is over; the seek itself is made by the seek listener.
     */
    public void stopSeeking() {
        seekPosition = -1;
    }

    public Program getCurrentProgram() {
        return currentProgram;
    }

    /**
     * The seek bar receives the same channel.
     */
    public void setChannel(tv.fenlebex.library.managers.content.api.channel.model.Channel channel) {
        this.channel = channel;
        seekBar.setChannel(channel);
    }

    public tv.fenlebex.library.managers.content.api.channel.model.Channel getCurrentChannel() {

        return channel;
    }

    /**
     * Only nowPlaying changes here. Call it before showProgram, because updateSeekBar compares the
     * shown program against it.
     */
    public void setProgram(Program program) {
        nowPlaying = program;
    }

    /**
     * jumpToTime is given in milliseconds and becomes whole seconds for the seek bar. -1 means no
     * jump.
     */
    public void showProgramForVideo(Program program, AnimateDirection animation, PlayConfig playerInfo) {
        if(playerInfo != null && playerInfo.getJumpToTime() != null) {
            applyProgram(program, animation, (int)TimeUnit.MILLISECONDS.toSeconds(playerInfo.getJumpToTime()));
        } else {
            applyProgram(program, animation, -1);
        }
    }

    public void showProgram(Program program, AnimateDirection animation) {
        if (program != null) {
            applyProgram(program, animation, -1);
        } else {
            clearProgram();
        }
    }

    /**
     * The order matters: animateToProgram sets currentProgram, which updateThumbLabel reads while
     * updateSeekBar runs.
     */
    private void applyProgram(Program program, AnimateDirection animation, int jumpTo) {
        animateToProgram(program, animation);
        updateSeekBar(program, jumpTo);
    }

    /**
     * currentProgram is updated even when the method returns early for a null program or a missing
     * flipper.
     */
    private void animateToProgram(Program program, AnimateDirection direction) {
        currentProgram = program;

        if(program == null || titleFlipper == null ) {
            return;
        }

        long animationTime = 150;

        // ANIMATE_NONE rewrites the title view already showing. Any other direction writes the
        // hidden view, which the flipper then brings in.
        TextView nextTitleView = titleOne;
        if (direction == AnimateDirection.ANIMATE_NONE) {
            animationTime = 0;
            if (titleFlipper.getCurrentView().getId() == R.id.show_name1 ){
                nextTitleView = titleOne;
            } else {
                nextTitleView = titleTwo;
            }
        } else if (titleFlipper.getCurrentView().getId() == R.id.show_name1 ){
            nextTitleView = titleTwo;
        }

        // In right-to-left layouts left and right are swapped so the slide follows reading
        // direction. Up and down are unchanged.
        if(DeviceHelper.isRtl()) {
            direction = oppositeDirection(direction);
        }

        // ANIMATE_NONE matches no case, so the flipper does not move.
        switch (direction) {
            case ANIMATE_RIGHT:
                titleFlipper.setInAnimation(slideInRight);
                titleFlipper.setOutAnimation(slideOutLeft);
                titleFlipper.showNext();
                break;
            case ANIMATE_LEFT:
                titleFlipper.setInAnimation(slideInLeft);
                titleFlipper.setOutAnimation(slideOutRight);
                titleFlipper.showPrevious();
                break;
            case ANIMATE_UP:
                titleFlipper.setInAnimation(slideInUp);
                titleFlipper.setOutAnimation(slideOutDown);
                titleFlipper.showNext();
                break;
            case ANIMATE_DOWN:
                titleFlipper.setInAnimation(slideInDown);
                titleFlipper.setOutAnimation(slideOutUp);
                titleFlipper.showNext();
                break;
        }

        // The clock labels fade over 150 ms, or change at once for ANIMATE_NONE.
        FadeUtils.fadeText(startTimeView, formatClock(new LocalDateTime(program.getStartDate())), FadeUtils.AlphaLevel.HALF_ALPHA, animationTime);
        FadeUtils.fadeText(endTimeView, formatClock(new LocalDateTime(program.getEndDate())), FadeUtils.AlphaLevel.HALF_ALPHA, animationTime);

        // The title may be masked by parental control for this program and channel.
        String title = ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId());
        nextTitleView.setText(title);
    }

    private AnimateDirection oppositeDirection(AnimateDirection direction) {
        if(direction == AnimateDirection.ANIMATE_RIGHT) {
            return AnimateDirection.ANIMATE_LEFT;
        }
        if(direction == AnimateDirection.ANIMATE_LEFT) {
            return AnimateDirection.ANIMATE_RIGHT;
        }

        return direction;
    }

    /**
     * Joins the two localized formats of the same time with a colon.
     */
    private String formatClock(LocalDateTime time) {
        return LocalizationManager.getInstance().formatLocalDate(time) + ":" + LocalizationManager.getInstance().formatLocalDateShort(time, true);
    }


    /**
     * Blanks the visible title and both clock labels, then resets the bar through the null-program
     * path of updateSeekBar.
     */
    private void clearProgram() {
        TextView nextTitleView = titleOne;

        if (titleFlipper.getCurrentView().getId() == R.id.show_name1) {
            nextTitleView = titleOne;
        } else {
            nextTitleView = titleTwo;
        }

        nextTitleView.setText("");

        startTimeView.setText("");
        endTimeView.setText("");
        currentProgram = null;
        updateSeekBar(null, -1);
    }

    /**
     * The bar's maximum is the program's length in seconds. anim records whether the program can
     * be timeshifted, meaning on now or already over, and is checked once the expiration lookup
     * returns.
     */
    private void updateSeekBar(final Program program, final int jumpTo) {
        boolean anim = false;

        // Nothing is playing now
        if (program == null || nowPlaying == null || program.getProgramId() == null) {
            seekBar.setProgramState(false, false);
            seekBar.disableTimeshift();

            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            hideThumbLabel();
            return;
        }

        seekBar.setMax(program.getDurationInSeconds());

        // This program is currently playing
        if (program.getProgramId().equals(nowPlaying.getProgramId())) {
            // The playing program is live: while timeshifted the bar shows the jump target or the
            // player's position. Otherwise the bar sits at the live point. The buffered part
            // always reaches now.
            if (program.isOnNow()) {
                seekBar.setProgramState(true, false);
                int secNow = elapsedSeconds(program);
                if (playerState == PlaybackState.TIMESHIFTED_PAUSE ||
                        playerState == PlaybackState.TIMESHIFTED_STREAMING) {
                    if (jumpTo != -1) {
                        seekBar.setProgress(jumpTo);
                    } else {
                        seekBar.setProgress((int) MediaPlayerManager.getInstance().getCurrentPosition());
                    }
                    updateThumbLabel(seekBar.getProgress());
                    showThumbLabel();
                } else {
                    seekBar.setProgress(secNow);
                    hideThumbLabel();
                }

                seekBar.setSecondaryProgress(secNow);
                anim = true;
            } else if (!program.hasStarted()) {
                if (program.isUpcoming()) {
                    seekBar.setProgramState(false, false);
                    seekBar.disableTimeshift();

                    seekBar.setProgress(0);
                    seekBar.setSecondaryProgress(0);
                    hideThumbLabel();
                }
            } else {
                // The playing program has ended: timeshifted playback shows its position, and
                // otherwise the bar is full. Unlike the live branch, a jumpTo of 0 here also falls
                // back to the player's position.
                seekBar.setProgramState(true, true);

                seekBar.setMax(program.getDurationInSeconds());

                if (playerState == PlaybackState.TIMESHIFTED_PAUSE ||
                        playerState == PlaybackState.TIMESHIFTED_STREAMING) {
                    if (jumpTo > 0) {
                        seekBar.setProgress(jumpTo);
                    } else {
                        seekBar.setProgress((int) MediaPlayerManager.getInstance().getCurrentPosition());
                    }
                    updateThumbLabel(seekBar.getProgress());
                    showThumbLabel();
                } else {
                    seekBar.setProgress(program.getDurationInSeconds());
                    hideThumbLabel();

                }
                seekBar.setSecondaryProgress(program.getDurationInSeconds());

                anim = true;
            }
        }
        // This program is not playing now
        else if (program.isOnNow()) {
            seekBar.setProgramState(true, false);
            int secNow = elapsedSeconds(program);
            seekBar.setProgress(secNow);
            seekBar.setSecondaryProgress(secNow);
            hideThumbLabel();
            anim = true;
        } else if (!program.hasStarted()) {
            if (program.isUpcoming()) {
                seekBar.setProgramState(false, false);
                seekBar.disableTimeshift();

                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
                hideThumbLabel();
            }
        } else {
            // A browsed program that has ended shows a full bar.
            seekBar.setProgramState(true, true);

            seekBar.setProgress(program.getDurationInSeconds());
            seekBar.setSecondaryProgress(program.getDurationInSeconds());
            hideThumbLabel();
            anim = true;
        }

        final boolean finalAnim = anim;
        // Check if TimeShift available
        new AsyncLibraryTask<ChannelExpiration>(new AsyncWork() {
            @Override
            public Object run() throws Exception {
                return fetchExpiration();
            }

            public ChannelExpiration fetchExpiration() throws java.lang.Exception {
                return tv.fenlebex.library.managers.content.impl.RecordingManager.getInstance().getChannelExpiration(program.getChannelId());
            }
        }, new ResponseCallback<ChannelExpiration>() {
            @Override
            public void onSuccess(ChannelExpiration data) {
                if( data == null ) {
                    seekBar.disableTimeshift();
                } else {
                    if( finalAnim ) {
                        seekBar.enableTimeshift();
                    }
                }
            }
        }).execute();
    }

    /**
     * Seconds since program start, capped at the program's length. Example: 20:00 to 21:00 checked
     * at 21:10 gives 70 minutes, capped to 60, so 3600. It is not floored at zero before the
     * start.
     */
    private int elapsedSeconds(Program program) {
        long startTime = program.getStartTime();
        long endTime = program.getEndTime();
        long durationMillis = endTime - startTime;

        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - startTime;
        elapsed = Math.min(elapsed, durationMillis);
        return (int) TimeUnit.MILLISECONDS.toSeconds(elapsed);
    }

    private void hideThumbLabel() {
        thumbLabel.setVisibility(View.INVISIBLE);
    }

    public void showThumbLabel() {
        thumbLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The label appears automatically only when it is hidden, the paused label is INVISIBLE and
     * progress is at least 1. Its text is the wall-clock time at that point of currentProgram.
     */
    public void updateThumbLabel(int progress) {
        if (thumbLabel != null) {
            if (thumbLabel.getVisibility() != View.VISIBLE && pausedTimeLabel.getVisibility() == View.INVISIBLE && progress >= 1) {
                thumbLabel.setVisibility(View.VISIBLE);
            }
            thumbLabel.setText(formatProgramTime(currentProgram, progress));
            // Before the label has been measured its width is 0, so only the text is set and
            // placement waits for a later call.
            final int thumbLabelWidth = thumbLabel.getMeasuredWidth();
            if (thumbLabelWidth != 0) {
                // Centres the label over the thumb, offset by the bar padding, and aligns it with
                // the thumb's top.
                int centeredX = seekThumbPadding + seekBar.getThumb().getBounds().centerX() - (thumbLabelWidth / 2);
                thumbLabel.setX(centeredX);
                thumbLabel.setY(seekBar.getThumb().getBounds().top);
                if (pausedTimeLabel.getVisibility() == View.VISIBLE) {
                    // The paused label follows the bar's own progress, not the progress argument,
                    // and is centred the same way.
                    pausedTimeLabel.setText(formatProgramTime(currentProgram, seekBar.getProgress()));
                    int pausedWidth = pausedTimeLabel.getMeasuredWidth();
                    int pausedX = seekThumbPadding + seekBar.getThumb().getBounds().centerX() - (pausedWidth / 2);
                    pausedTimeLabel.setX(pausedX);
                }
            }
        }
    }

    /**
     * The thumb label and the paused label are shown in turn, never both by this method.
     */
    public void setThumbLabelHidden(boolean hidden) {
        thumbLabel.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        pausedTimeLabel.setVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
    }

    private String formatProgramTime(Program program, int progress) {
        if (program == null) {
            return "";
        }
        // The program's start plus progress seconds gives an absolute time. Example: start
        // 20:00:00 with progress 754 gives 20:12:34.
        long startTechTime = program.getStartTime() + TimeUnit.SECONDS.toMillis(progress);
        return LocalizationManager.getInstance().formatLocalDateWithPattern(new LocalDateTime(startTechTime), "%s:%s:%02d");
    }

    /**
     * Shared by every seek request. On success the pending target is cleared, so player progress
     * drives the bar again.
     */
    private final ResponseCallback<Boolean> seekCallback = new ResponseCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean data) {
            seekPosition = -1;
        }
    };

    private void playProgram(String programId) {
        playbackController.setWatched(programId, seekCallback);
    }

    private void seekTo(long seekTime) {
        // The millisecond target is truncated to whole seconds for the bookmark.
        playbackController.setBookmark(TimeUnit.MILLISECONDS.toSeconds(seekTime), seekCallback);
    }

    private void cancelSeek() {
        // Releases through the controller and clears the target at once, without waiting for a
        // callback.
        playbackController.release();
        seekPosition = -1;
    }

    private void playProgramAt(String programId, long seekTime) {
        // Loads the given program and starts it at the target, truncated to whole seconds.
        playbackController.setBookmarkForContent(programId, TimeUnit.MILLISECONDS.toSeconds(seekTime), seekCallback);
    }

    /**
     * Read later by fastForward, rewind and updateSeekBar; setting it does not redraw the bar.
     */
    public void setPlayerState(PlaybackState playerState) {
        this.playerState = playerState;
    }

}
