/*
 * Gives SizedImageView another type name with unchanged behaviour and nests a two-value
 * PromotionType that this class itself never reads.
 */
package tv.fenlebex.widgets;

import android.content.Context;
import android.util.AttributeSet;

import tv.fenlebex.utils.SizedImageView;

/**
 * Adds only the PromotionType enum to SizedImageView. Every constructor delegates unchanged.
 */
public class PromotionView extends SizedImageView {
    public PromotionView(Context context) {
        super(context);
    }

    public PromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PromotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Two shapes, WIDE and NARROW; which one applies is up to callers.
     */
    public enum PromotionType {
        WIDE, NARROW;
    }
}
