package tv.fenlebex.library.managers.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import tv.fenlebex.AppLauncher;

/**
 * On a DVB box model the Amlogic TV service makes DVB supported, as the start of a
 * set-top box (restricted) build configures it: the main screen prompts for a scan once the
 * help is closed, and the settings scan screen shows the scan's progress and channels found. This
 * build is not restricted, so the test configures DVB as that start would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenericDvbManagerTest {

    @Test
    public void tvServicePromptsForScanAndSettingsRunIt() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            ShadowBuild.setModel("XS");
            GenericDvbManager.configure(true);
            assertFalse(GenericDvbManager.isSupported()); // without the TV service
            app.steps("install:com.amlogic.tvservice/TV service");
            GenericDvbManager.configure(true);
            assertTrue(GenericDvbManager.isSupported());

            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            app.steps("key:BACK"); // closing the first help shows the prompt
            assertTrue(AppLauncher.texts().contains("DVB scan possible message"));
            app.steps("tap:OK;wait:2000;tap:button;wait:1000"); // settings open on the scan, whose button starts it
            assertEquals("0%", ((TextView) AppLauncher.find("progress_text")).getText().toString());
            assertEquals("0", ((TextView) AppLauncher.find("channels_found_number")).getText().toString());
            app.steps("key:BACK");
            assertNull(AppLauncher.find("progress_text"));
        } finally {
            app.close();
        }
    }
}
