package tv.fenlebex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;

/**
 * With registration enabled in the configuration, the registration page opens once over
 * the auth PIN screen, and again from the screen's registration link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationDialogTest {

    @Test
    public void registrationOpensOverAuthPinAndFromItsLink() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            ConfigurationManager.getInstance().put("local.SHOW_REGISTRATION_FRAGMENT", true);
            app.steps("wait:1000;key:DPAD_DOWN;type:http://127.0.0.1;key:DPAD_DOWN;key:MOVE_END;key:DEL;key:DEL;type:{port};"
                    + "tap:fragment_middlewear_input_save;wait:2000");
            assertEquals("https://registration.example", shownPage(app));

            // The user goes on in the page, leaves the app and comes back: the page stays where it was
            ((WebView) AppLauncher.find("web_view")).loadUrl("https://registration.example/details");
            app.steps("background:1000");
            assertEquals("https://registration.example/details", shownPage(app));

            // Back closes it; the link, reached with the remote, opens it again.
            app.steps("key:BACK");
            assertNull(shownPage(app));
            assertTrue(AppLauncher.texts().contains("No auth code received? Register"));
            app.steps("key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_CENTER;wait:500");
            assertEquals("https://registration.example", shownPage(app));
        } finally {
            app.close();
        }
    }

    /** The page the shown registration dialog's web view was given, or null without one. */
    private static String shownPage(AppLauncher app) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("c");
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            return null;
        }
        return shadowOf((WebView) dialog.getView().findViewById(tv.mult.fasternet.mobile.R.id.web_view)).getLastLoadedUrl();
    }
}
