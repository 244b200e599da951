/*
 * Opens News 24 live, taps Share, and checks that the last intent the app sent out is a system
 * chooser. That chooser must wrap an ACTION_SEND intent whose subject and text come from the
 * translations for the program on now.
 */
package tv.fenlebex.utils.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.content.impl.ContentCategory;

/** Share in a program's options offers the program to another app through the system chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareIntentsTest {

    @Test
    public void shareOffersTheProgramToAnotherApp() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            PlayerLauncher.openLiveChannel(ContentCategory.getInstance().getLiveProgram("1"), app.current());
            app.steps("wait:4000;tap:Share;wait:2000");
            // The most recent outgoing intent is the one Share produced.
            Intent chooser = app.outside.get(app.outside.size() - 1);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the real send intent in EXTRA_INTENT, and the subject and text
            // live there.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Share title program", send.getStringExtra(Intent.EXTRA_SUBJECT)); // the translations' texts
            assertEquals("Share body current program", send.getStringExtra(Intent.EXTRA_TEXT)); // the program on now
        } finally {
            app.close();
        }
    }
}
