/*
 * Lists the installed non-system apps, other than the running one, as AppInfo sorted by label,
 * marks those whose package names are in a per-user favorites list, and launches apps through
 * their launch intent. The favorites list is static state that initialize() loads once and that
 * persistent storage keeps as one comma-joined string under a key built from the current user's
 * profile id. addFavorite and removeFavorite first call syncFavoritesWithUser so the edit lands in
 * the current user's list, then save it and dispatch MY_FAVORITE_APPS_CHANGED. getApps and
 * getFavoriteApps read the list as it stands in memory.
 */
package tv.fenlebex.library.managers.apps.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.apps.model.AppInfo;
import tv.fenlebex.library.managers.apps.model.AppsManager;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.storage.impl.PersistentStorageManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 *
 * Apps manager implementation
 *
 */
public class AppsManagerImpl implements AppsManager {

    /**
     * Volatile, so a thread that reads it in getInstance without a lock sees the object fully
     * built once initialize() has set it.
     */
    private static volatile AppsManager instance = null;

    private static String TAG = "MyAppsProvider";
    /**
     * Package names of favorites, shared by all calls. Loaded at initialization for the user
     * logged in at that time, and reloaded when a favorite is added or removed under another
     * user. Never null after initialize().
     */
    private static ArrayList<String> favorites = null;

    /**
     * Storage key the favorites list was loaded for, or null if no user was logged in.
     */
    private static String favoritesKey = null;

    /**
     * Private, so instances come only from initialize().
     */
    private AppsManagerImpl() {
    }

    /**
     *
     * Initializes the class instance with class dependencies
     *
     */
    public static synchronized void initialize() {
        // initialize() is synchronized and checks again here, so two threads that both saw null in
        // getInstance still build one instance.
        if (instance == null) {
            Logger.debug(TAG, "Initialization is now in progress...!!!");

            try {
                // With no user logged in, buildFavoritesKey throws before this assignment and
                // favoritesKey stays null, so a later syncFavoritesWithUser with a user reloads
                // the list, as no key equals null.
                favoritesKey = buildFavoritesKey();
                String favoritesDefinition = PersistentStorageManager.getInstance().get(favoritesKey);
                if (favoritesDefinition != null) {
                    // Wrapped in a new ArrayList because the list from Arrays.asList is fixed-size
                    // and add or remove on it would throw.
                    favorites = new ArrayList<String>(Arrays.asList(favoritesDefinition.split(",")));
                }
            } catch (NoUserLoggedInException e) {
                Logger.error(TAG, "Cannot fetch favorite packages since no user logged in ATM");
            }

            // Covers both a missing stored value and a missing user, so getApps never meets a null
            // list.
            if (favorites == null) {
                favorites = new ArrayList<String>();
            }

            // Set only after favorites is ready, so getInstance never hands out an instance while
            // favorites is still null.
            instance = new AppsManagerImpl();
        }
    }

    /**
     *
     * @return Instance of the class
     */
    public static AppsManager getInstance() {
        // The first caller triggers initialize(), so whichever user is logged in at that moment
        // decides which favorites load.
        if (instance == null) {
            initialize();
        }

        return instance;
    }

    /**
     *
     * Loads the installed applications
     *
     * @param includeSystemApps
     *            If system apps should also be fetched
     *
     * @return The list of applications
     */
    private ArrayList<InstalledApp> loadInstalledApps(boolean includeSystemApps) {
        ArrayList<InstalledApp> installedApps = new ArrayList<InstalledApp>();
        Context context = InitializationManager.getInstance().getContext();

        PackageManager manager = context.getPackageManager();
        // Only packages that are currently installed are listed.
        List<ApplicationInfo> packages = manager.getInstalledApplications(PackageManager.GET_META_DATA
                | PackageManager.GET_SHARED_LIBRARY_FILES);

        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo packageInfo = packages.get(i);
            // With includeSystemApps false, packages with the FLAG_SYSTEM bit set are skipped;
            // getApps always passes false.
            if (!includeSystemApps) {
                // skip system apps
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    continue;
                }
            }

            // Label and icon are loaded through the PackageManager for each package, so the cost
            // grows with the number of installed apps.
            InstalledApp app = new InstalledApp(packageInfo.loadLabel(manager).toString(), packageInfo.packageName, packageInfo.loadIcon(manager));
            installedApps.add(app);
        }

        return installedApps;
    }

    @Override
    public ArrayList<AppInfo> getApps() {
        Logger.debug(TAG, "getMyApps called");

        ArrayList<AppInfo> myApps = new ArrayList<AppInfo>();

        ArrayList<InstalledApp> installed = loadInstalledApps(false);

        Context context = InitializationManager.getInstance().getContext().getApplicationContext();
        String appPackage = context.getPackageName();

        for (InstalledApp r : installed) {
            // The running app is left out of its own list; the package match ignores case.
            if (r.getPackageName().equalsIgnoreCase(appPackage)) {
                Logger.info(TAG, "getMyApps: skipping current app");
                continue;
            }

            // The favorite flag comes from the in-memory list, which getApps does not re-sync with
            // the current user.
            AppInfo myApp = new AppInfo(r.getIcon(), r.getLabel(), r.getPackageName(), favorites.contains(r.getPackageName()));
            myApps.add(myApp);
        }

        Logger.debug(TAG, "getMyApps returns apps: " + myApps.size());

        // String.compareTo is case-sensitive, so "Zed" sorts before "apple" because uppercase
        // letters have lower code points.
        Collections.sort(myApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                return compareByName(o1, o2);
            }
            public int compareByName(AppInfo o1, AppInfo o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return myApps;
    }

    @Override
    public ArrayList<AppInfo> getFavoriteApps() {
        Logger.debug(TAG, "getMyFavoriteApps called");

        // Runs the full getApps scan, so a stored favorite that is uninstalled, a system app or
        // this app never appears.
        List<AppInfo> favoriteApps = CollectionUtils.filter(getApps(), new Predicate<AppInfo>() {
            @Override
            public boolean test(AppInfo a) {
                return a.isFavorite();
            }
        });

        Logger.debug(TAG, "getMyFavoriteApps returns apps: " + favoriteApps.size());

        return (ArrayList<AppInfo>) favoriteApps;
    }

    @Override
    public void launchApp(AppInfo app) throws ApplicationPackageNotFoundException {
        Logger.debug(TAG, "Starting app: " + app.toString());

        Context context = InitializationManager.getInstance().getContext();
        PackageManager manager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry; that case becomes ApplicationPackageNotFoundException.
        Intent i = manager.getLaunchIntentForPackage(app.getPackageName());
        if (i == null) {
            throw new ApplicationPackageNotFoundException();
        }
        context.startActivity(i);
    }

    @Override
    public void addFavorite(String packageName) {
        // Syncing first puts the edit into the current user's list rather than one loaded for an
        // earlier user.
        syncFavoritesWithUser();
        // Duplicates are skipped, so adding an existing favorite only rewrites storage and fires
        // the event.
        if (!favorites.contains(packageName)) {
            favorites.add(packageName);
        }

        try {
            // The whole list is saved as one string, e.g. ["a.b", "c.d"] becomes "a.b,c.d"; with
            // no user logged in nothing is saved, but the change stays in memory.
            PersistentStorageManager.getInstance().put(buildFavoritesKey(), StringUtils.join(favorites, ","));
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e);
        }

        // Dispatched even when saving failed for lack of a user.
        EventBus.getInstance().dispatch(EventType.MY_FAVORITE_APPS_CHANGED);
    }

    @Override
    public void removeFavorite(String packageName) {
        syncFavoritesWithUser();
        // Removes the first matching entry; a name not in the list changes nothing, yet storage is
        // still rewritten and the event still fires.
        favorites.remove(packageName);

        try {
            PersistentStorageManager.getInstance().put(buildFavoritesKey(), StringUtils.join(favorites, ","));
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e);
        }

        EventBus.getInstance().dispatch(EventType.MY_FAVORITE_APPS_CHANGED);
    }

    /**
     * Reloads the favorites list if the logged in user differs from the one it was loaded for.
     */
    private static void syncFavoritesWithUser() {
        try {
            String key = buildFavoritesKey();
            // Example: a list loaded under "FAVORITE_APPS_3" is replaced when profile 7 logs in
            // and the key becomes "FAVORITE_APPS_7".
            if (!key.equals(favoritesKey)) {
                String favoritesDefinition = PersistentStorageManager.getInstance().get(key);
                favorites = favoritesDefinition != null
                        ? new ArrayList<String>(Arrays.asList(favoritesDefinition.split(",")))
                        : new ArrayList<String>();
                favoritesKey = key;
            }
        } catch (NoUserLoggedInException e) {
            // With no user, the list in memory stays as it is.
        }
    }

    /**
     *
     * @return Favorite key definition for user
     * @throws NoUserLoggedInException
     * 	Thrown if no user is logged in currently
     */
    private static String buildFavoritesKey() throws NoUserLoggedInException {
        // Profile id 42 gives "FAVORITE_APPS_42"; NoUserLoggedInException from getCurrentUser
        // passes straight to the caller.
        return "FAVORITE_APPS_" + UserManager.getInstance().getCurrentUser().getProfileId();
    }

    /**
     *
     * Simple class to store the installed application info
     *
     */
    class InstalledApp {
        /**
         * Holds what loadInstalledApps reads from the PackageManager; getApps copies it into
         * AppInfo.
         */
        private String label;
        private String packageName;
        private Drawable icon;

        String getLabel() {
            return this.label;
        }

        String getPackageName() {
            return this.packageName;
        }

        public Drawable getIcon() {
            return this.icon;
        }

        InstalledApp(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }
}
