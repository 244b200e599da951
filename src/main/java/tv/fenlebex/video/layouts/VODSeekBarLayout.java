package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.fenlebex.video.VodInfoOverlay;
import tv.mult.fasternet.mobile.R;

/**
 * Seek bar of the VOD info bar, in seconds. It needs a VideoSeekBar child with id seek_bar. A drag
 * is previewed while it moves and reported as a seek when it is released; the upper progress text
 * follows the position.
 */
public class VODSeekBarLayout extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private VideoSeekBar seekBar;
    private TextView upperProgressText;
    private OnSeekListener seekListener;

    public VODSeekBarLayout(Context context) {
        super(context);
    }

    public VODSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VODSeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar = (VideoSeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    public void setUpperProgressText(TextView textView) {
        upperProgressText = textView;
        updateUpperProgressText(seekBar.getProgress());
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public int getCurrentProgress() {
        return seekBar.getProgress();
    }

    public void resetProgress() {
        seekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        updateUpperProgressText(progress);
        if (fromUser && seekListener != null) {
            seekListener.onProgressPreview(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (seekListener != null) {
            seekListener.onProgressChanged(bar.getProgress());
        }
    }

    private void updateUpperProgressText(int progress) {
        if (upperProgressText != null) {
            upperProgressText.setText(VodInfoOverlay.formatDuration(progress));
        }
    }

    public interface OnSeekListener {
        /**
         * The user released the bar at progress seconds.
         */
        void onProgressChanged(int progress);

        /**
         * The user moves the bar; progress is in seconds.
         */
        void onProgressPreview(int progress);
    }
}
