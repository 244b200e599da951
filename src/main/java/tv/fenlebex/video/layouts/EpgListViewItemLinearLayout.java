/*
 * Gives a list row a state-driven background built from theme colours. It uses the selected colour
 * when pressed, focused or selected, the focus-background colour when only activated, and no
 * background otherwise.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/**
 * Selector item for epg list view. Selection depends on state.
 */
public class EpgListViewItemLinearLayout extends LinearLayout {
    public EpgListViewItemLinearLayout(Context context) {
        super(context);

        init();
    }

    public EpgListViewItemLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EpgListViewItemLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Colours are resolved once at construction, so a row keeps the theme colours that were
     * current at that moment.
     */
    private void init() {
        ColorDrawable focusedColor = new ColorDrawable();
        focusedColor.setColor(ThemeHelper.resolveColor("color-focus-background"));

        ColorDrawable selectedColor = new ColorDrawable();
        selectedColor.setColor(ThemeHelper.resolveColor("color-selected"));

        StateListDrawable sld = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states all match, so order matters: a row
        // that is both focused and activated shows the selected colour.
        sld.addState(new int[]{android.R.attr.state_pressed}, selectedColor); // when pressed
        sld.addState(new int[]{android.R.attr.state_focused}, selectedColor); // when focused
        sld.addState(new int[]{android.R.attr.state_selected}, selectedColor); // when selected
        sld.addState(new int[]{android.R.attr.state_activated}, focusedColor); // when activated
        // The empty set matches any state, so it must stay last; its null drawable leaves the row
        // with no background.
        sld.addState(new int[] { }, null);

        ThemeHelper.applyBackgroundDrawable(this, sld);
    }

}
