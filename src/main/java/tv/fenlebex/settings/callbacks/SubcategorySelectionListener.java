/*
 * Callback that hands over the subcategory layout which has just been selected.
 */
package tv.fenlebex.settings.callbacks;

import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;

public interface SubcategorySelectionListener {
    void onSubcategorySelected(SettingsMenuSubcategoryLayout selectedSubcategory);
}
