/*
 * Signs in through AppLauncher's steps and reads the visible texts in window order to check the
 * menu and the stacking of both notices. Then two OK taps dismiss them, and the menu is checked
 * again.
 */
package tv.fenlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** After sign-in the main screen opens with its menu, under the permission and mobile-data notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void mainScreenOpensWithMenuAndNotices() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            assertTrue(app.current() instanceof MainActivity);
            List<String> texts = AppLauncher.texts();
            // Passing the text list as the message shows what was on screen when an expected item
            // is missing.
            assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Home", "TV guide", "Settings")));
            // onCreate shows the mobile-data notice, then the permission notice over it (top window last)
            int data = texts.indexOf("Mobile data usage notification text");
            int permissions = texts.indexOf("Before request permissions window");
            assertTrue(texts.toString(), data >= 0 && permissions > data);

            // One OK tap for each notice.
            app.steps("tap:OK;tap:OK");
            texts = AppLauncher.texts();
            assertEquals(-1, texts.indexOf("Mobile data usage notification text"));
            assertEquals(-1, texts.indexOf("Before request permissions window"));
            assertTrue(texts.contains("Home"));
        } finally {
            // Runs even when an assertion fails, so the launcher is always closed.
            app.close();
        }
    }
}
