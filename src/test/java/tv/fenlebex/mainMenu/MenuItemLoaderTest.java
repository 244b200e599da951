package tv.fenlebex.mainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.mult.fasternet.mobile.R;

/** The menu's rules: a module whose entitlement feature the subscriber lacks, or whose theme tab is off, is left out of the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuItemLoaderTest {

    @Test
    public void modulesWithoutEntitlementOrThemeTabAreHidden() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            // the stub's second subscriber has LIVETV and EPG but neither VOD nor PROMOTIONS; the region's theme turns Subscriptions off
            app.middleware.data().object("theme").addProperty("tab-subscriptions", "0");
            app.steps(AppLauncher.SIGN_IN.replace("type:123456", "type:246810") + ";tap:OK;tap:OK");
            List<String> texts = AppLauncher.texts();
            assertTrue(texts.toString(), texts.contains("What's on") && texts.contains("TV guide") && texts.contains("My content"));
            assertFalse(texts.contains("Video"));
            assertFalse(texts.contains("Promotions"));
            assertFalse(texts.contains("Subscriptions"));
            assertEquals(6, ((ViewGroup) app.current().findViewById(R.id.menu_items_container)).getChildCount());
        } finally {
            app.close();
        }
    }
}
