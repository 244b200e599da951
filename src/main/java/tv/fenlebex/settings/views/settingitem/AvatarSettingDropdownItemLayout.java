/*
 * Builds a dropdown setting row on the avatar layout. It reuses the parent's spinner setup and
 * then replaces the spinner background with a state list: the themed border color while the
 * spinner is pressed, focused, selected or activated, and transparent otherwise.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.Spinner;

import tv.fenlebex.settings.options.BaseOptionSetting;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for avatar dropdown setting item. Extends `SettingDropdownItemLayout`.
 */
public class AvatarSettingDropdownItemLayout extends SettingDropdownItemLayout {

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `BaseOptionSetting`.
     */
    public AvatarSettingDropdownItemLayout(Context context, BaseOptionSetting item) {
        // The parent constructor inflates the avatar layout and runs the whole spinner setup, so
        // the adapter and the selection listener are already handled there.
        super(context, R.layout.layout_settings_avatar_dropdown, item);
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ViewUtils.setupView(spinner);

        if (spinner != null) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(ThemeHelper.resolveColor("color-border"));

            ColorDrawable transparentDrawable = new ColorDrawable();
            transparentDrawable.setColor(Color.TRANSPARENT);

            // A StateListDrawable uses the first entry that matches the view's current states, so
            // the wild card entry has to be added last. If it came earlier, it would match every
            // state and the spinner would always look transparent.
            StateListDrawable backgroundDrawable = new StateListDrawable();
            backgroundDrawable.addState(new int[] {android.R.attr.state_pressed}, gradientDrawable);
            backgroundDrawable.addState(new int[] {android.R.attr.state_focused}, gradientDrawable);
            backgroundDrawable.addState(new int[] {android.R.attr.state_selected}, gradientDrawable);
            backgroundDrawable.addState(new int[] {android.R.attr.state_activated}, gradientDrawable);
            backgroundDrawable.addState(StateSet.WILD_CARD, transparentDrawable);

            ThemeHelper.applyBackgroundDrawable(spinner, backgroundDrawable);
        }
    }
}
