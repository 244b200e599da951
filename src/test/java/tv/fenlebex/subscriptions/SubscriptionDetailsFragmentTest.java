package tv.fenlebex.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaManager;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * The region's packages, a package's details, subscribing with the system PIN
 * (billing answers unpaid: refused, nothing added; paid: the package becomes active) and unsubscribing
 * where the configuration enables it (a canceled package runs till its period's end). The active
 * Basic TV package is what keeps the channels (each has its live product through it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionDetailsFragmentTest {

    @Test
    public void packagesDetailsAndSubscribe() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            for (int channel = 1; channel <= 8; channel++) {
                assertTrue(MediaManager.getInstance().hasLiveProduct(String.valueOf(channel)));
            }
            assertFalse(MediaManager.getInstance().hasLiveProduct("99"));

            app.steps("tap:OK;tap:OK;tap:Subscriptions;wait:2000");
            assertTrue(AppLauncher.texts().contains("Basic TV"));
            assertTrue(AppLauncher.texts().contains("Movie Club"));

            app.steps("tap:Movie Club;wait:2000");
            assertTrue(AppLauncher.texts().contains("Films to watch as often as you like."));
            assertTrue(AppLauncher.texts().contains("9.99 EUR"));
            assertTrue(AppLauncher.texts().contains("per month")); // one period: its unit alone

            int active = app.middleware.data().array("activeSubscriptions").size(); // Robin's Movie Club among them
            app.steps("tap:Subscribe;wait:1500;tap:9.99 EUR;tap:purchase_dialog_pin_input;type:1111;tap:purchase_dialog_purchase_buy_button");
            String refused = LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_SUBSCRIBE_ERROR, String.class);
            assertTrue(app.until(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(active, app.middleware.data().array("activeSubscriptions").size());

            ConfigurationManager.getInstance().put("local.UNSUBSCRIBE_OPTION_ENABLED", true); // the active package then offers to unsubscribe
            app.middleware.data().object("billing").addProperty("paid", true);
            app.steps("tap:purchase_dialog_pin_input;key:MOVE_END;key:DEL;key:DEL;key:DEL;key:DEL;type:1111;tap:purchase_dialog_purchase_buy_button");
            assertTrue(app.until(() -> AppLauncher.texts().contains(LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_COMPLETE_OK, String.class))));
            assertEquals("pkg-movies", app.middleware.data().array("activeSubscriptions").get(active).getAsJsonObject().get("subscriptionId").getAsString());

            // Where the configuration enables it, the package is unsubscribed with the system PIN: canceled, it ends with its period.
            app.steps("key:BACK;tap:Unsubscribe;wait:1000;key:DPAD_DOWN;type:1111;tap:Verify");
            assertTrue(app.until(() -> AppLauncher.texts().contains(LocalizationManager.getInstance().get(MessageKey.BEETV_UNSUBSCRIBED_SUCCESSFULLY, String.class))));
            assertEquals("canceled", app.middleware.data().array("activeSubscriptions").get(active).getAsJsonObject().get("status").getAsString());
            Date end = new Date(SubscriptionManagerImpl.getInstance().getSubscriptionByProductId("pkg-movies").getAvailabilityPeriod().getEndMillis());
            assertTrue(app.until(() -> AppLauncher.texts().contains("Available till " + LocalizationManager.getInstance().formatDate(end))));
        } finally {
            app.close();
        }
    }
}
