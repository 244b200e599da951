/*
 * Signs in, logs out from the main menu's profile image, then checks that the login screen lists
 * exactly the stub middleware's first subscriber's profile names, in its order, and that profile
 * Sam is refused with one PIN and admitted with another. Each step script runs against the shared
 * stub data and app singletons, so the steps must run in this order.
 */
package tv.fenlebex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Logging out from the main menu returns to the subscriber's profiles; a profile
 * logs in with its PIN, a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserSelectFragmentTest {

    @Test
    public void logoutThenProfileLogin() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            app.steps("tap:OK;tap:OK;tap:menu_user_image");
            assertTrue(AppLauncher.texts().contains("Do you want to log out?"));
            // OK answers the log-out question; the wait gives LoginActivity time to start before
            // its class is checked.
            app.steps("tap:OK;wait:2000");
            assertEquals(LoginActivity.class, app.current().getClass());

            // The profile list is the subscriber's, as the middleware lists them.
            List<String> profiles = new ArrayList<>();
            // Expected names come from the stub's data, so the list follows whatever profiles it
            // holds; texts() must equal it exactly, so any other text on screen fails the check.
            for (JsonObject p : StubData.objects(app.middleware.data().subscribers().get(0).getAsJsonArray("profiles"))) {
                profiles.add(p.get("name").getAsString());
            }
            assertEquals(profiles, AppLauncher.texts());

            app.steps("tap:Sam;type:9999;key:ENTER;wait:1000");
            assertTrue(AppLauncher.texts().contains("Wrong PIN"));
            assertEquals(LoginActivity.class, app.current().getClass());

            // OK follows the refusal and the PIN field is tapped again before 2222 is typed; the
            // longer wait covers the move to MainActivity.
            app.steps("tap:OK;tap:pin_input;type:2222;key:ENTER;wait:3000");
            assertEquals(MainActivity.class, app.current().getClass());
            assertEquals("Sam", UserManager.getInstance().getCurrentUser().getName());
        } finally {
            // Closing in finally shuts the app down even when an assertion fails.
            app.close();
        }
    }
}
