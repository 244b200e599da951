package tv.fenlebex.library.managers.apps.model;

import java.util.ArrayList;

import tv.fenlebex.library.managers.apps.impl.ApplicationPackageNotFoundException;

/**
 *
 * Apps manager
 *
 */
public interface AppsManager {
    /**
     *
     * @return Installed apps
     */
    ArrayList<AppInfo> getApps();

    /**
     *
     * @return Favorite apps
     */
    ArrayList<AppInfo> getFavoriteApps();

    /**
     *
     * @param app Terminal application info
     * @throws ApplicationPackageNotFoundException
     * 	Thrown if defined application package is not installed on the device
     */
    void launchApp(AppInfo app) throws ApplicationPackageNotFoundException;

    /**
     *
     * @param packageName Android package name
     */
    void addFavorite(String packageName);

    /**
     *
     * @param packageName Android package name
     */
    void removeFavorite(String packageName);
}
