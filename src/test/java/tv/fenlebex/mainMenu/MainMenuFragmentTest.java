package tv.fenlebex.mainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.MainActivity;
import tv.fenlebex.myapps.MyAppsMenuFragment;
import tv.mult.fasternet.mobile.R;

/** The menu shows the subscriber's modules; the remote moves along it and OK opens each module's screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuFragmentTest {

    private static final List<String> MODULES = Arrays.asList("Home", "What's on", "Channels", "TV guide", "Video",
            "My content", "Promotions", "Subscriptions", "Settings");

    @Test
    public void remoteOpensEveryModule() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            // BACK skips the first-start help; the first arrow key leaves touch mode on the profile image, the next reaches Home
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;key:DPAD_RIGHT;key:DPAD_RIGHT");
            FragmentActivity main = (FragmentActivity) app.current();
            ViewGroup menu = main.findViewById(R.id.menu_items_container);
            // every theme tab the entitled subscriber may use; My apps is a restricted-device tab
            assertEquals(MODULES.size(), menu.getChildCount());
            assertTrue(AppLauncher.texts().containsAll(MODULES));

            for (int i = 0; i < MODULES.size(); i++) {
                // a module's screen may take the focus: up to the menu bar, then along it to module i
                for (int k = 0; k < 5 && !(AppLauncher.find(null) instanceof AbstractMenuItemView); k++) {
                    app.step("key:DPAD_UP");
                }
                for (int k = 0; k < MODULES.size() && menu.indexOfChild(AppLauncher.find(null)) != i; k++) {
                    app.step(menu.indexOfChild(AppLauncher.find(null)) < i ? "key:DPAD_RIGHT" : "key:DPAD_LEFT");
                }
                AbstractContentMenuItemView item = (AbstractContentMenuItemView) menu.getChildAt(i);
                assertTrue(MODULES.get(i), item.isFocused());
                app.steps("key:DPAD_CENTER;wait:1000");
                if (AppLauncher.texts().contains("Help instructions")) {
                    app.step("key:BACK"); // a module's own first-start help
                }
                assertEquals(MODULES.get(i), item.getMainContentFragmentClass(), content(main).getClass());
            }

            // the My apps screen, as its tab opens it on a restricted device
            ((MainActivity) main).onContentSelected(MyAppsMenuFragment.class, null);
            app.run(1000);
            assertEquals(MyAppsMenuFragment.class, content(main).getClass());
        } finally {
            app.close();
        }
    }

    private static Fragment content(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content);
    }
}
