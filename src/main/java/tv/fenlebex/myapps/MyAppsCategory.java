/*
 * Wraps a MyAppsCategoryType and gives it a localized title for display, such as the tab labels in
 * the apps menu.
 */
package tv.fenlebex.myapps;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

public class MyAppsCategory {
    private MyAppsCategoryType type;

    public MyAppsCategory(MyAppsCategoryType type) {
        this.type = type;
    }

    public String getTitle() {
        // Looks up the localized string for the type on every call rather than caching it. A type
        // without its own case yields an empty title.
        tv.fenlebex.library.managers.localization.api.LocalizationManager localizeManager = LocalizationManager.getInstance();
        String title = "";
        switch (type) {
            case ALL:
                title = localizeManager.get(MessageKey.MY_APPS_CATEGORY_ALL, String.class);
                break;
            case FAVORITES:
                title = localizeManager.get(MessageKey.MY_APPS_CATEGORY_FAVORITES, String.class);
                break;
            default:
                title = "";
        }

        return title;
    }

    public MyAppsCategoryType getType() {
        return type;
    }
}
