package tv.fenlebex.layouts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Progress bar with a themed fill clipped from the left; unlike CurrentShowProgressBar, its layers
 * carry no ids.
 */
public class StyledProgressBar extends ProgressBar {
    public StyledProgressBar(Context context) {
        super(context);
        initStyle();
    }

    public StyledProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    public StyledProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle();
    }

    private void initStyle() {
        // Transparent layer drawn above the progress
        ShapeDrawable back = new ShapeDrawable();
        back.getPaint().setStyle(Paint.Style.FILL);
        back.getPaint().setColor(getResources().getColor(R.color.transparent));

        // Themed fill, clipped from the left according to the progress level
        ShapeDrawable front1= new ShapeDrawable();
        front1.getPaint().setStyle(Paint.Style.FILL);
        front1.getPaint().setColor(ThemeHelper.resolveColor("color-progress"));
        ClipDrawable front2 = new ClipDrawable(front1, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // No layer ids are set, so the progress level is applied to the whole drawable
        LayerDrawable layers = new LayerDrawable(new Drawable[] {front2, back});

        // Every constructor calls this after super, so it replaces any progress drawable given in
        // XML.
        setProgressDrawable(layers);
    }
}
