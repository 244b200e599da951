package tv.fenlebex.helpscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.mainMenu.AbstractMenuItemView;

/** The main screen's help shows on first start, keys step through it to the menu, and it does not come back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpScreenLayoutTest {

    @Test
    public void firstStartHelpStepsAwayAndStaysAway() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            assertTrue(AppLauncher.texts().contains("Help instructions"));

            // three items, one key each (the first key also leaves touch mode)
            for (int i = 0; i < 4 && AppLauncher.texts().contains("Help instructions"); i++) {
                app.step("key:DPAD_RIGHT");
            }
            assertFalse(AppLauncher.texts().contains("Help instructions"));
            app.step("key:DPAD_RIGHT");
            assertTrue(AppLauncher.find(null) instanceof AbstractMenuItemView);

            // the main screen queues its help again on every resume: items seen are left out
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(app.current());
            instrumentation.callActivityOnResume(app.current());
            app.run(1000);
            assertFalse(AppLauncher.texts().contains("Help instructions"));
        } finally {
            app.close();
        }
    }
}
