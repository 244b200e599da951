package tv.fenlebex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonArray;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.views.menu.SettingsMenuCategoryLayout;
import tv.mult.fasternet.mobile.R;

/**
 * Channel categories and system screens: a category reordered with the remote is saved;
 * info and the configured privacy policy show; removing this device in Manage logs out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsDevicesTest {

    @Test
    public void categoriesSystemAndDevices() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;tap:Settings;wait:2000;key:BACK");
            // no privacy policy without its address; no restart on an unrestricted device
            assertNull(AppLauncher.find("Privacy policy"));
            assertNull(AppLauncher.find("Restart"));

            // Favourites (News 24, Cinema, Kids Club): OK on Cinema, down, OK moves it after Kids Club
            app.steps("tap:Favourites;wait:1500;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_RIGHT;key:DPAD_CENTER;key:DPAD_DOWN;key:DPAD_CENTER");
            app.steps("tap:About me;wait:1500");
            JsonArray favourites = app.middleware.data().profile(app.middleware.data().subscribers().get(0), "101")
                    .getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("channelIds");
            assertEquals("[\"1\",\"6\",\"3\"]", favourites.toString());

            // info names this device
            app.steps("tap:Info;wait:1000");
            assertTrue(AppLauncher.texts().contains(DeviceManager.getInstance().getModelName()));

            // with a privacy policy address configured the entry shows the page
            ConfigurationManager.getInstance().put("local.PRIVACY_POLICY_URL", "https://operator.example/privacy");
            app.steps("tap:Home;wait:1000;tap:Settings;wait:2000;tap:Privacy policy;wait:500");
            WebView page = find(app.current().getWindow().getDecorView(), WebView.class);
            assertEquals("https://operator.example/privacy", shadowOf(page).getLastLoadedUrl());

            // with no channel lists at all (so no all-channels or favourites list), the channel
            // categories stop loading
            View categories = AppLauncher.find("Favourites");
            while (!(categories instanceof SettingsMenuCategoryLayout)) categories = (View) categories.getParent();
            User user = UserManager.getInstance().getCurrentUser();
            CacheManager.getInstance().putWithExpiry(CacheKey.DEFAULT, "categories." + user.getRegionId() + "." + user.getProfileId(), new ArrayList<>(), 300);
            ((SettingsMenuCategoryLayout) categories).loadSubcategories(SettingsScreen.CATEGORY_LIST, null);
            app.run(1500);
            assertEquals(View.GONE, categories.findViewById(R.id.progressBar3).getVisibility());

            // this device is listed first; removing it unregisters it and logs out
            app.steps("tap:Manage;wait:1500");
            assertTrue(AppLauncher.texts().get(AppLauncher.texts().indexOf("Living room") - 1).endsWith("(this device)"));
            app.steps("tap:click_remove;wait:500;tap:OK;wait:2000");
            assertTrue(app.current() instanceof LoginActivity);
            JsonArray devices = app.middleware.data().subscribers().get(0).getAsJsonArray("devices");
            assertNull(StubData.find(devices, "deviceUid", DeviceManager.getInstance().getModelName()));
        } finally {
            app.close();
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
