package tv.fenlebex.purchase;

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

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Renting a movie with two variants (HD English, SD German) from its options. The system
 * PIN is checked first; billing answers unpaid, so the purchase fails and nothing is bought; once
 * paid, the purchase is recorded; a purchase the middleware already has (409, code 303) completes;
 * with both variants bought, Play asks which one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseDialogFragmentTest {

    @Test
    public void rentVariantUnpaidThenPaidAndAlreadyBought() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            app.steps("tap:OK;tap:OK;tap:Video;wait:3000;tap:Night Shift;wait:2000;tap:Purchase;wait:1500");
            assertTrue(AppLauncher.texts().contains("3.49 EUR"));
            assertTrue(AppLauncher.texts().contains("5.99 EUR"));
            assertTrue(AppLauncher.texts().contains("German"));

            app.steps("tap:3.49 EUR;tap:purchase_dialog_pin_input;type:9999;tap:purchase_dialog_purchase_buy_button");
            assertTrue(app.until(() -> text(MessageKey.BEETV_PURCHASE_ERROR_PIN_INVALID).equals(ShadowToast.getTextOfLatestToast())));

            app.steps("tap:purchase_dialog_pin_input;type:1111;tap:purchase_dialog_purchase_buy_button");
            assertTrue(app.until(() -> text(MessageKey.BEETV_PURCHASE_ERROR_GENERAL).equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(1, purchases(app)); // only the rental the subscriber had

            app.middleware.data().object("billing").addProperty("paid", true);
            app.steps("tap:purchase_dialog_pin_input;key:MOVE_END;key:DEL;key:DEL;key:DEL;key:DEL;type:1111;tap:purchase_dialog_purchase_buy_button");
            assertTrue(app.until(() -> AppLauncher.texts().contains(text(MessageKey.BEETV_PURCHASE_COMPLETE_OK))));
            assertEquals(2, purchases(app));
            assertEquals("pg-6-sd", app.middleware.data().array("purchases").get(1).getAsJsonObject().get("productId").getAsString());

            // Mountain Echo bought on another device: the app still offers it, the middleware refuses with 303
            boughtElsewhere(app, "pg-4", "price-4");
            app.steps("wait:1500;key:BACK;wait:500;tap:Mountain Echo;wait:2000;tap:Purchase;wait:1500");
            app.steps("tap:3.99 EUR;tap:purchase_dialog_pin_input;type:1111;tap:purchase_dialog_purchase_buy_button");
            assertTrue(app.until(() -> AppLauncher.texts().contains(text(MessageKey.BEETV_PURCHASE_COMPLETE_OK))));
            assertEquals(3, purchases(app));

            // Night Shift's HD variant bought on another device too, as the messaging server says: Play asks which one
            boughtElsewhere(app, "pg-6-hd", "price-6-hd");
            app.steps("push:{\"type\":\"ResourceChanged\",\"body\":{\"resource\":\"PURCHASED_PRODUCTS\"}};wait:1500");
            app.steps("key:BACK;wait:500;tap:Night Shift;wait:2000;tap:Play;wait:1500");
            assertNotNull(AppLauncher.find("play_multi_variant_dialog_playable_items_holder"));

            // The activity recreated (e.g. the screen turned) while the picker shows: the picker closes
            app.current().recreate();
            app.steps("wait:1000");
            assertNull(AppLauncher.find("play_multi_variant_dialog_playable_items_holder"));
        } finally {
            app.close();
        }
    }

    private static void boughtElsewhere(AppLauncher app, String productId, String priceItemId) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("subscriberId", "subscriber-1001");
        purchase.addProperty("productId", productId);
        purchase.addProperty("priceItemId", priceItemId);
        purchase.addProperty("fromDays", 0);
        app.middleware.data().array("purchases").add(purchase);
    }

    private static String text(MessageKey key) {
        return LocalizationManager.getInstance().get(key, String.class);
    }

    private static int purchases(AppLauncher app) {
        return StubData.objects(app.middleware.data().array("purchases")).size();
    }
}
