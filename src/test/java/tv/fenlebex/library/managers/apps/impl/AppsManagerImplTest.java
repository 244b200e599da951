package tv.fenlebex.library.managers.apps.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.storage.impl.PersistentStorageManager;
import tv.fenlebex.myapps.MyAppsMenuFragment;

/**
 * My apps lists the installed apps, launches one and keeps favourites. The module is
 * offered on restricted (set-top box) devices only, so it is opened as its menu item opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsManagerImplTest {

    @Test
    public void listsLaunchesAndKeepsFavourites() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;install:org.example.weather/Weather;install:org.example.chess/Chess");
            assertFalse(AppLauncher.texts().contains("My apps")); // no menu item on this device
            ((MainActivity) app.current()).onContentSelected(MyAppsMenuFragment.class, null);
            app.steps("wait:2000;tap:All");
            List<String> texts = AppLauncher.texts();
            assertTrue(texts.indexOf("Chess") < texts.indexOf("Weather")); // by name
            assertTrue(texts.contains("My apps no favourites"));

            app.steps("tap:my_apps_grid_app_favorite_mark;wait:1000"); // the first app's mark: Chess
            assertFalse(AppLauncher.texts().contains("My apps no favourites"));
            assertEquals("org.example.chess", storedFavourites());
            app.steps("tap:my_apps_grid_app_favorite_mark;wait:1000");
            assertTrue(AppLauncher.texts().contains("My apps no favourites"));
            assertEquals("", storedFavourites());

            app.steps("tap:Weather;wait:1000");
            assertEquals("org.example.weather", app.outside.get(app.outside.size() - 1).getComponent().getPackageName());
        } finally {
            app.close();
        }
    }

    /** The main profile's favourites as stored (the database is not read on the main thread). */
    private static String storedFavourites() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> PersistentStorageManager.getInstance().get("FAVORITE_APPS_101")).get();
    }
}
