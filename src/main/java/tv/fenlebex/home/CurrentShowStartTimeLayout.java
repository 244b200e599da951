/*
 * Builds the start-time background from a themed GradientDrawable created after inflation, and
 * recomputes its corners each time the height changes.
 */
package tv.fenlebex.home;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/** Rounded corners background for live show start time.
 *  For regular mode, rounded on the right side
 *  For rtl mode, rounded on the left side
 */
public class CurrentShowStartTimeLayout extends LinearLayout {
    /**
     * Created in onFinishInflate, so onSizeChanged relies on the view being inflated from XML
     * first.
     */
    private GradientDrawable background;

    public CurrentShowStartTimeLayout(Context context) {
        super(context);
    }

    public CurrentShowStartTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentShowStartTimeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        background = new GradientDrawable();
        background.setColor(ThemeHelper.resolveColor("color-meta-ribbon"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left. A radius
        // of h/2 makes a full semicircle end: h = 25 gives 12 by integer division.
        if (DeviceHelper.isRtl()) {
            background.setCornerRadii(new float[]{
                    h/2, h/2, 0, 0, 0, 0, h/2, h/2
            });
        }
        else {
            background.setCornerRadii(new float[]{
                    0, 0, h/2, h/2, h/2, h/2, 0, 0
            });
        }
        // The drawable is re-applied after each size change so the new radii take effect.
        ThemeHelper.applyBackgroundDrawable(this, background);
    }
}
