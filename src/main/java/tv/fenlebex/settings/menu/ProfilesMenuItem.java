/*
 * Fixed menu entry for profiles, built with its label key and a themed icon; it passes null as its
 * list of items.
 */
package tv.fenlebex.settings.menu;

import android.content.Context;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class ProfilesMenuItem extends MenuEntry {
    public ProfilesMenuItem(Context context) {
        super(MessageKey.BEETV_SETTINGS_ITEM_PROFILES, ThemeHelper.getDrawable(R.drawable.settings_profile_icon, false), null);
    }
}
