/*
 * Main menu entry reporting SettingsFragment as its content, with a fixed title key and icon pair.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class SettingsMenuItemView extends AbstractContentMenuItemView {

    public SettingsMenuItemView(Context context)
    {
        super(context);
    }

    @Override
    protected MessageKey getTitleLocalizationKey()
    {
        return MessageKey.BEETV_MAIN_MENU_ITEM_SETTINGS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return tv.fenlebex.settings.SettingsFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        // Drawable resource id passed to ThemeHelper as the image for the focused or selected
        // state.
        return R.drawable.menu_settings_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_settings_icon;
    }
}
