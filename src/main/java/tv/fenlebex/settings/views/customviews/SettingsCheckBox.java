/*
 * Gives a themed checkbox a state-based background that swaps between checked and unchecked switch
 * drawables, each with a focused variant. Every constructor calls initStateDrawable after super,
 * so the background is the same whichever way the view is created.
 */
package tv.fenlebex.settings.views.customviews;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Basic class for CheckBox, custom styling is applied here
 */
public class SettingsCheckBox extends ThemmedCheckBox {

    public SettingsCheckBox(Context context) {
        super(context);
        initStateDrawable();
    }

    public SettingsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStateDrawable();
    }

    public SettingsCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStateDrawable();
    }

    private void initStateDrawable(){
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, ThemeHelper.getDrawable(R.drawable.switch_checked_focused, false));
        states.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, ThemeHelper.getDrawable(R.drawable.switch_checked_focused, false));
        states.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_selected}, ThemeHelper.getDrawable(R.drawable.switch_checked_focused, false));
        states.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_focused}, ThemeHelper.getDrawable(R.drawable.switch_checked, false));
        states.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused}, ThemeHelper.getDrawable(R.drawable.switch_unchecked_focused, false));
        states.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, ThemeHelper.getDrawable(R.drawable.switch_unchecked_focused, false));
        states.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_selected}, ThemeHelper.getDrawable(R.drawable.switch_unchecked_focused, false));
        states.addState(new int[]{}, ThemeHelper.getDrawable(R.drawable.switch_unchecked, false));
        ThemeHelper.applyBackgroundDrawable(this, states);
    }
}
