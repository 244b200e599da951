/*
 * A plain View whose only behaviour is its background: each constructor builds a StateListDrawable
 * that shows the themed focus color while the view is pressed or selected and the separator color
 * in any other state, and applies it through ThemeHelper. Nothing else is drawn, so the size its
 * layout gives it sets the divider's thickness.
 */
package tv.fenlebex.epg.layouts.vertical;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/**
 * Separator view between Vertical Epg items.
 */
public class VerticalEpgItemDividerView extends View {

    public VerticalEpgItemDividerView(Context context) {
        super(context);
        initDrawables();
    }

    public VerticalEpgItemDividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public VerticalEpgItemDividerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables();
    }

    /**
     * Applies a themed StateListDrawable as background: the focus color when pressed or
     * selected, the separator color otherwise.
     */
    private void initDrawables() {

        ColorDrawable focusedDrawable = new ColorDrawable();
        focusedDrawable.setColor(ThemeHelper.resolveColor("color-focus"));

        ColorDrawable unfocusedDrawable = new ColorDrawable();
        unfocusedDrawable.setColor(ThemeHelper.resolveColor("color-separator"));

        StateListDrawable gradientDrawable = new StateListDrawable();
        gradientDrawable.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
        gradientDrawable.addState(new int[]{android.R.attr.state_selected}, focusedDrawable);
        // The wildcard matches every state, and a StateListDrawable uses the first matching entry,
        // so this entry must stay after the pressed and selected ones.
        gradientDrawable.addState(StateSet.WILD_CARD, unfocusedDrawable);

        ThemeHelper.applyBackgroundDrawable(this, gradientDrawable);
    }

}
