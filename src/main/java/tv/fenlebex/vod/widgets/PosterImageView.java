/*
 * Shows a poster image center-cropped inside a themed border. The border is a transparent
 * GradientDrawable with a stroke, set as this frame's background, and equal padding on every side
 * keeps the inner ImageView from covering that stroke.
 */
package tv.fenlebex.vod.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class PosterImageView extends FrameLayout {
    private ImageView imageView;

    public PosterImageView(Context context) {
        super(context);
        initView(context);
    }

    public PosterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PosterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        imageView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        // Center crop fills the frame and trims overflow; setScaleType can change this later.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);

        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.vod_item_image_border);
        border.setStroke(borderWidth, ThemeHelper.resolveColor("color-border"));
        ThemeHelper.applyBackgroundDrawable(this, border);
        // Padding equals the stroke width, so with a 2 px stroke the image starts 2 px in on each
        // side and the border stays visible.
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    /**
     * Replaces the bordered background with a plain themed fill; the padding set in initView
     * stays, so the image is still inset by the border width.
     */
    public void applyPlaceholderBackground() {
        GradientDrawable placeholderBackground = new GradientDrawable();
        placeholderBackground.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));
        ThemeHelper.applyBackgroundDrawable(this, placeholderBackground);
    }

    public void setImageDrawable(BitmapDrawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    @SuppressWarnings("unused")
    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /**
     * Returns the inner view so callers can use ImageView methods this wrapper does not forward.
     */
    public ImageView getImageView() {
        return imageView;
    }
}
