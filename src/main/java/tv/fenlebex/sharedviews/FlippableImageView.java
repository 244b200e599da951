package tv.fenlebex.sharedviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can show its image mirrored left to right, e.g. an arrow under RTL.
 */
public class FlippableImageView extends ImageView {

    public FlippableImageView(Context context) {
        super(context);
    }

    public FlippableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlippableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFlipped(boolean flipped) {
        setScaleX(flipped ? -1f : 1f);
    }
}
