package tv.fenlebex.vod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.views.dialog.PinVerifyDialog;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * The VOD store shows its special and system categories as tabs and the movies of a
 * category as posters; the adult category opens only with the parental PIN, a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodBrowseFragmentTest {

    @Test
    public void browseCategoriesAdultBehindParentalPin() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            app.steps("tap:OK;tap:OK;tap:Video;wait:3000");
            List<String> texts = AppLauncher.texts();
            for (String tab : new String[]{"All movies", "New", "Favorites", "My movies", "Most watched"}) {
                assertTrue(tab, texts.contains(tab));
            }
            // "All movies": every movie but the adult ones
            assertTrue(texts.contains("The Long Road"));
            assertTrue(texts.contains("Night Shift"));
            assertFalse(texts.contains("Midnight Club"));

            // the category panel: the tree of the store's categories
            app.steps("tap:Movies");
            assertTrue(AppLauncher.texts().contains("Documentaries"));
            String pinMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_PARENTAL_PIN_VALIDATION_MESSAGE, String.class);
            app.steps("tap:Adult;wait:1000");
            assertTrue(AppLauncher.texts().contains(pinMessage));

            app.steps("key:DPAD_DOWN;type:1234;tap:Verify;wait:1500");
            assertTrue(AppLauncher.texts().contains(pinMessage));
            assertFalse(AppLauncher.texts().contains("Midnight Club"));

            // the refused PIN is cleared; the field takes the next one
            PinVerifyDialog dialog = (PinVerifyDialog) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag(PinVerifyDialog.TAG);
            ((ViewGroup) dialog.getDialog().findViewById(android.R.id.custom)).getChildAt(0).requestFocus();
            app.steps("type:0000;tap:Verify;wait:2000");
            assertFalse(AppLauncher.texts().contains(pinMessage));
            assertTrue(AppLauncher.texts().contains("Midnight Club"));
            assertTrue(AppLauncher.texts().contains("After Dark"));
        } finally {
            app.close();
        }
    }
}
