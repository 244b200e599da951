package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.video.callbacks.PlayerEventListener;
import tv.mult.fasternet.mobile.R;

/**
 * Seek bar of the live info bar, in seconds from the program start. It needs a VideoSeekBar child
 * with id seek_bar. The user can drag it only within a program that has started, while timeshift
 * is enabled and the channel offers catch-up; the drag is reported to the seek listener.
 */
public class VideoSeekBarLayout extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private VideoSeekBar seekBar;
    private PlayerEventListener seekListener;
    private Channel channel;
    private boolean programStarted;
    private boolean timeshiftEnabled;

    public VideoSeekBarLayout(Context context) {
        super(context);
    }

    public VideoSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar = (VideoSeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        updateSeekable();
    }

    public void setOnSeekListener(PlayerEventListener listener) {
        seekListener = listener;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        updateSeekable();
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * The part of the program that can be played, up to now for a running program.
     */
    public void setSecondaryProgress(int progress) {
        seekBar.setSecondaryProgress(progress);
    }

    public Drawable getThumb() {
        return seekBar.getThumb();
    }

    /**
     * @param started the program has started
     * @param ended the program is over, so all of it lies in the past
     */
    public void setProgramState(boolean started, boolean ended) {
        programStarted = started;
        updateSeekable();
    }

    public void enableTimeshift() {
        timeshiftEnabled = true;
        updateSeekable();
    }

    public void disableTimeshift() {
        timeshiftEnabled = false;
        updateSeekable();
    }

    private void updateSeekable() {
        if (seekBar != null) {
            seekBar.setEnabled(timeshiftEnabled && programStarted && (channel == null || channel.hasCatchUp()));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && seekListener != null) {
            seekListener.onSeekProgressChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        if (seekListener != null) {
            seekListener.onSeekStarted();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (seekListener != null) {
            seekListener.onSeekFinished();
            seekListener.onSeekTo(bar.getProgress());
        }
    }
}
