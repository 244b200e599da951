package tv.fenlebex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;

/**
 * A new user types the middleware address, then authorizes the device with the
 * auth PIN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    @Test
    public void addressAndAuthPinSignIn() throws Exception {
        AppLauncher app = new AppLauncher();
        int port = app.open();
        try {
            JsonObject subscriber = app.middleware.data().subscribers().get(0);

            // An empty address is refused: nothing is saved and the address field gets the focus.
            // On a fresh start the address screen already shows the bundled English texts.
            app.steps("wait:1000");
            assertTrue(AppLauncher.texts().contains("Server address"));
            assertTrue(AppLauncher.texts().contains("Save"));
            app.steps("tap:fragment_middlewear_input_save");
            assertEquals("", ConfigurationManager.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class));
            assertEquals(AppLauncher.find("fragment_middlewear_input_ip_input"), AppLauncher.find(null));

            app.steps("type:http://127.0.0.1;key:DPAD_DOWN;key:MOVE_END;key:DEL;key:DEL;type:{port};"
                    + "tap:fragment_middlewear_input_save;wait:2000");
            assertEquals("http://127.0.0.1:" + port, ConfigurationManager.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class));
            assertTrue(AppLauncher.texts().contains("Enter the authorization PIN you got from your operator."));

            // A wrong auth PIN shows the code's error and registers no device.
            app.steps("tap:fragment_authpin_input_pin_input;type:654321;tap:fragment_authpin_button_authorize;wait:2000");
            assertTrue(AppLauncher.texts().contains("Invalid PIN"));
            assertEquals(1, subscriber.getAsJsonArray("devices").size());

            app.steps("tap:OK");
            ((EditText) AppLauncher.find("fragment_authpin_input_pin_input")).setText("123456");
            app.steps("tap:fragment_authpin_button_authorize;wait:4000");
            assertEquals(MainActivity.class, app.current().getClass());
            assertEquals(2, subscriber.getAsJsonArray("devices").size());
            // The server configuration named the theme's location, so the theme came with it.
            assertEquals(app.middleware.data().object("theme").get("color-text").getAsString(),
                    ThemeManager.getInstance().getValue("color-text", String.class));
        } finally {
            app.close();
        }
    }
}
