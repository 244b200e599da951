/*
 * Fixed menu entry for channel categories: its label key and themed icon are set once, and it
 * carries no list of user items, passing null instead.
 */
package tv.fenlebex.settings.menu;

import android.content.Context;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class ChannelCategoriesMenuItem extends MenuEntry {
    public ChannelCategoriesMenuItem(Context context) {
        super(MessageKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES, ThemeHelper.getDrawable(R.drawable.settings_channels_icon, false), null);
    }
}
