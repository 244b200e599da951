/*
 * A RelativeLayout that stacks a full-size, center-cropped ImageView under a
 * PlayContentFocusOverlay and tracks whether a current-show image has been set.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.fenlebex.sharedviews.PlayContentFocusOverlay;

public class CurrentShowImageLayout extends RelativeLayout {
    private BitmapDrawable currentShowBitmap = null;
    /**
     * Set to true by every setCurrentShowBitmap call, even one passed null, so isShowImageSet
     * reports true until clearCurrentShowBitmap.
     */
    private boolean hasCurrentShowBitmap = false;
    private ImageView imageView;
    private PlayContentFocusOverlay focusOverlay;

    /**
     * Each constructor calls initViews after super, so both child views exist whether the layout
     * is built in code or inflated.
     */
    public CurrentShowImageLayout(Context context) {
        super(context);
        initViews(context);
    }

    public CurrentShowImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CurrentShowImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // the image view fills the whole layout, the focus overlay is added on top of it
        this.imageView = new ImageView(context);
        this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.focusOverlay = new PlayContentFocusOverlay(context);
        this.focusOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.addView(this.imageView);
        this.addView(this.focusOverlay);
    }

    public void setCurrentShowBitmap(BitmapDrawable bitmap) {
        this.currentShowBitmap = bitmap;
        this.hasCurrentShowBitmap = true;
        this.imageView.setImageDrawable(bitmap);
    }

    public boolean isShowImageSet() {
        // True after any setCurrentShowBitmap call, including with null, until
        // clearCurrentShowBitmap resets both fields.
        return this.currentShowBitmap != null || this.hasCurrentShowBitmap;
    }

    /**
     * Only the tracking fields are reset; the ImageView keeps the drawable it last received.
     */
    public void clearCurrentShowBitmap() {
        this.currentShowBitmap = null;
        this.hasCurrentShowBitmap = false;
    }
}
