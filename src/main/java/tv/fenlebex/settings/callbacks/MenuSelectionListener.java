/*
 * Callback that receives the category layout and the subcategory layout together whenever the menu
 * selection changes.
 */
package tv.fenlebex.settings.callbacks;

import tv.fenlebex.settings.views.menu.SettingsMenuCategoryLayout;
import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;

public interface MenuSelectionListener {
    void onMenuChanged(SettingsMenuCategoryLayout category, SettingsMenuSubcategoryLayout subcategoryLayout);
}
