/*
 * Gives the next-show start time a themed pill-shaped background sized from the view's height.
 */
package tv.fenlebex.home;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/** Rounded corners background for next show start time. */
public class NextShowStartTimeLayout extends LinearLayout {
    private GradientDrawable background;

    public NextShowStartTimeLayout(Context context) {
        super(context);
    }

    public NextShowStartTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NextShowStartTimeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Created only here, so onSizeChanged needs inflation from XML to have run first.
        background = new GradientDrawable();
        background.setColor(ThemeHelper.resolveColor("color-meta-ribbon-secondary"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A radius of half the height rounds both ends fully: h = 40 gives 20.
        background.setCornerRadius(h/2);
        ThemeHelper.applyBackgroundDrawable(this, background);
    }
}
