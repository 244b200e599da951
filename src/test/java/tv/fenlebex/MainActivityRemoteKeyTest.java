package tv.fenlebex;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.mycontent.MyContentFragment;
import tv.fenlebex.subscriptions.SubscriptionsMenuFragment;
import tv.fenlebex.vod.VodBrowseFragment;
import tv.mult.fasternet.mobile.R;

/**
 * A remote's shortcut keys, mapped by the key map of the device's model, open their
 * screens from the main screen. MainActivity takes the filtered keys on a restricted (set-top
 * box) device, where onCreate sets it as RemoteKeyHandler's filter; this build is not one, so the
 * test sets the filter as that branch does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityRemoteKeyTest {

    @Test
    public void shortcutKeysOpenTheirScreens() throws Exception {
        ShadowBuild.setModel("SH6B7C_SF001"); // KeyMapFactory gives this box's ExtendedStbKeyMap
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            FragmentActivity main = (FragmentActivity) app.current();
            RemoteKeyHandler.setFilter((MainActivity) main);

            // raw codes of that remote: 5056 video (2041), 5053 my content (2056),
            // 132 subscriptions (2055), 137 guide
            int[] keys = {5056, 5053, 132, 137};
            Class<?>[] screens = {VodBrowseFragment.class, MyContentFragment.class, SubscriptionsMenuFragment.class, EpgFragment.class};
            for (int i = 0; i < keys.length; i++) {
                app.steps("key:" + keys[i] + ";wait:500");
                if (AppLauncher.texts().contains("Help instructions")) {
                    app.step("key:BACK"); // the screen's first-start help takes the keys until skipped
                }
                assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content).getClass());
            }
        } finally {
            app.close();
        }
    }
}
