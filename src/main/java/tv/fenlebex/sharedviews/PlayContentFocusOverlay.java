package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Laid over a content image: while the item holding it is focused, selected or pressed it draws a
 * frame in the theme's focus colour and a play sign in the middle, telling that the item plays.
 */
public class PlayContentFocusOverlay extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path playPath = new Path();

    public PlayContentFocusOverlay(Context context) {
        super(context);
        init();
    }

    public PlayContentFocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayContentFocusOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The overlay takes its state from the item view it sits in.
        setDuplicateParentStateEnabled(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.focus_overlay_frame_width));
        framePaint.setColor(ThemeHelper.resolveColor("color-focus"));
        playPaint.setStyle(Paint.Style.FILL);
        playPaint.setColor(Color.WHITE);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A triangle pointing right, a quarter of the shorter side high, centred.
        float size = Math.min(w, h) / 4f;
        float cx = w / 2f;
        float cy = h / 2f;
        playPath.reset();
        playPath.moveTo(cx - size / 2, cy - size / 2);
        playPath.lineTo(cx + size / 2, cy);
        playPath.lineTo(cx - size / 2, cy + size / 2);
        playPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!DisplayContentOptionsFocusOverlay.isHighlighted(getDrawableState())) {
            return;
        }
        float inset = framePaint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, framePaint);
        canvas.drawPath(playPath, playPaint);
    }
}
