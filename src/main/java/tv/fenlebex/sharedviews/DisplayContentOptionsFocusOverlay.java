package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Laid over a content image: while the item holding it is focused, selected or pressed it draws a
 * frame in the theme's focus colour, telling that the item opens the content options.
 */
public class DisplayContentOptionsFocusOverlay extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DisplayContentOptionsFocusOverlay(Context context) {
        super(context);
        init();
    }

    public DisplayContentOptionsFocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DisplayContentOptionsFocusOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The overlay takes its state from the item view it sits in.
        setDuplicateParentStateEnabled(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.focus_overlay_frame_width));
        framePaint.setColor(ThemeHelper.resolveColor("color-focus"));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    static boolean isHighlighted(int[] state) {
        for (int s : state) {
            if (s == android.R.attr.state_focused || s == android.R.attr.state_selected || s == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isHighlighted(getDrawableState())) {
            return;
        }
        // The stroke is centred on the path, so half its width keeps it inside the view.
        float inset = framePaint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, framePaint);
    }
}
