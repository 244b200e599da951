package tv.fenlebex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Security entries: an entry that carries an AuthType opens behind the PIN
 * dialog, which refuses a wrong PIN; the PINs the screens set reach the middleware and take effect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsSecurityTest {

    private AppLauncher app;

    @Test
    public void pinGateAndChangedPins() throws Exception {
        app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;tap:Settings;wait:2000");
            // About me opens first
            assertEquals("Alex", text("edit_text"));

            // a wrong login PIN is refused and the dialog stays; the right one opens the screen
            enterPin("Change PIN", "9999");
            assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
            assertNotNull(AppLauncher.find("Verify"));
            assertNull(AppLauncher.find("pin_edit_text"));
            app.steps("type:1111;tap:Verify;wait:1500");
            assertNotNull(AppLauncher.find("pin_edit_text"));

            // a new login PIN, typed twice; afterwards the old one is refused
            app.steps("tap:pin_edit_text;type:4321;tap:pin_confirm_edit_text;type:4321;ime:DONE;wait:1500");
            assertEquals("4321", profile("101").get("loginPin").getAsString());
            app.steps("tap:About me;wait:500");
            enterPin("Change PIN", "1111");
            assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
            app.steps("type:4321;tap:Verify;wait:1500");
            assertNotNull(AppLauncher.find("pin_edit_text"));

            // the parental PIN (main profile only) is the subscriber's: every profile gets it
            enterPin("Change parental PIN", "0000");
            app.steps("tap:pin_edit_text;type:2468;tap:pin_confirm_edit_text;type:2468;ime:DONE;wait:1500");
            assertEquals("2468", profile("101").get("parentalPin").getAsString());
            assertEquals("2468", profile("102").get("parentalPin").getAsString());

            // my auth PIN shows the subscriber's authorization PIN
            enterPin("My authorization PIN", "4321");
            assertTrue(AppLauncher.texts().contains("123456"));

            // autologin is a switch kept on this device
            enterPin("Autologin", "4321");
            app.steps("tap:switch_checkbox;wait:500");
            assertTrue(UserManager.getInstance().getCurrentUser().isAutoLogin());
        } finally {
            app.close();
        }
    }

    /** Opens a menu entry, which asks for a PIN, and submits the PIN. */
    private void enterPin(String entry, String pin) throws Exception {
        app.steps("tap:" + entry + ";wait:300");
        assertNotNull("no PIN dialog for " + entry, AppLauncher.find("Verify"));
        app.steps("key:DPAD_DOWN;type:" + pin + ";tap:Verify;wait:1500");
    }

    private static String text(String name) {
        return ((android.widget.TextView) AppLauncher.find(name)).getText().toString();
    }

    private JsonObject profile(String id) {
        return app.middleware.data().profile(app.middleware.data().subscribers().get(0), id);
    }
}
