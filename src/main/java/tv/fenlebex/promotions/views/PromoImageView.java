/*
 * A focusable container that fills itself with a centre-cropped ImageView and draws a themed
 * border only while focused, pressed or selected. All three constructors run init, which builds
 * the child view and the state-based background. Callers reach the image through getImageView or
 * change its scaling with setScaleType.
 */
package tv.fenlebex.promotions.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class PromoImageView extends LinearLayout {

    protected ImageView imageView;

    public PromoImageView(Context context) {
        super(context);
        init(context);
    }

    public PromoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PromoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        setFocusable(true);
        imageView = new ImageView(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(linearLayoutParams);
        // Centre crop is the default; setScaleType can replace it after construction.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);

        GradientDrawable focusedBackground = new GradientDrawable();
        focusedBackground.setColor(Color.TRANSPARENT);

        // The same size is used for the stroke and, below, for the padding, so the image sits
        // inside the border instead of covering it.
        int borderSize = getResources().getDimensionPixelSize(R.dimen.vod_item_image_border);

        focusedBackground.setStroke(borderSize, ThemeHelper.resolveColor("color-focus-background"));

        ColorDrawable transparentBackground = new ColorDrawable();
        transparentBackground.setColor(Color.TRANSPARENT);

        // States are matched in the order they are added, so the wildcard transparent entry must
        // stay last or it would hide the focused border.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_focused }, focusedBackground);
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, focusedBackground);
        stateListDrawable.addState(new int[] { android.R.attr.state_selected }, focusedBackground);
        stateListDrawable.addState(StateSet.WILD_CARD, transparentBackground);

        ThemeHelper.applyBackgroundDrawable(this, stateListDrawable);

        setPadding(borderSize, borderSize, borderSize, borderSize);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public ImageView getImageView() {
        return imageView;
    }

}
