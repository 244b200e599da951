/*
 * Builds the progress bar's drawable in code from the current theme instead of a resource. A
 * transparent background layer sits under a themed fill wrapped in a ClipDrawable. The layer ids
 * let ProgressBar find the fill and clip it to the current progress. The view's own background
 * gets a separate light transparent theme color.
 */
package tv.fenlebex.home.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class CurrentShowProgressBar extends ProgressBar {
    public CurrentShowProgressBar(Context context) {
        super(context);
        initStyle();
    }

    public CurrentShowProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    public CurrentShowProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle();
    }

    @SuppressLint("RtlHardcoded")
    private void initStyle() {
        ShapeDrawable background = new ShapeDrawable();
        background.getPaint().setStyle(Paint.Style.FILL);
        background.getPaint().setColor(Color.TRANSPARENT);

        ShapeDrawable progress = new ShapeDrawable();
        progress.getPaint().setStyle(Paint.Style.FILL);
        progress.getPaint().setColor(ThemeHelper.resolveColor("color-progress"));

        // The fill is clipped from the left edge whatever the layout direction, which is why the
        // RTL lint warning is suppressed.
        ClipDrawable clip = new ClipDrawable(progress, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[] { background,
                clip });
        // ProgressBar sets the level of the android.R.id.progress layer. Progress 30 of max 100
        // gives level 3000 of 10000, so the clip shows the left 30% of the fill.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);

        setBackgroundColor(ThemeHelper.resolveColor("color-background-transparent-light"));

        setProgressDrawable(layers);
    }
}
