package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the info bar. Its track is inset by the bar's own padding, which views drawn over
 * the bar (bookmark markers) use to line up with the track.
 */
public class VideoSeekBar extends SeekBar {

    public VideoSeekBar(Context context) {
        super(context);
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The inset of the track from the bar's left edge, in pixels.
     */
    public int getImplicitSeekBarPadding() {
        return getPaddingLeft();
    }
}
