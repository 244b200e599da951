package tv.fenlebex.library.managers.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.R;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.store.api.ProductUnavailableException;
import tv.fenlebex.library.managers.store.api.PurchaseException;
import tv.fenlebex.library.managers.store.api.StoreApi;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.purchase.layouts.PurchaseItemsSelectionLayout;
import tv.fenlebex.purchase.layouts.PurchaseSubscriptionSelectionLayout;
import tv.fenlebex.video.contentoptions.ProductOptionsDialogFragment;

/**
 * The price, period and availability rules the store rests on, for Alex (Basic TV): a zero price
 * in a package he has is free, a price is for rent, a valid purchase wins and stops counting when
 * its period ends; a film only in a package he lacks is visible but not for sale; the cheapest
 * offers of his packages are shown with their rental periods, prices rounded to local.PRICE_DECIMALS;
 * a purchase starting later is a pre-order (five minutes before its start it counts as started);
 * "new" lists only the films added within local.PURCHASE_PERIOD_DAYS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreManagerTest {

    private static final long DAY = 86400000L;

    @Test
    public void priceAvailabilityAndPeriodRules() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            StubData data = app.middleware.data();
            long now = System.currentTimeMillis();
            synchronized (data) {
                // Fast Lane: besides 2 days at 2.99, 1 hour and a fixed period at 2.99, a week at 4.99, and 0.99 in Movie Club
                JsonObject fastLane = StubData.find(data.array("products"), "id", "pg-10");
                JsonArray prices = fastLane.getAsJsonArray("purchaseInfo").get(0).getAsJsonObject().getAsJsonArray("priceList");
                prices.add(price("price-10-hour", 2.99, "hour", 1));
                prices.add(price("price-10-fixed", 2.99, "fixed", 0));
                prices.add(price("price-10-week", 4.99, "day", 7));
                JsonObject club = fastLane.getAsJsonArray("purchaseInfo").get(0).getAsJsonObject().deepCopy();
                club.addProperty("subscriptionId", "pkg-movies");
                club.add("priceList", new JsonArray());
                club.getAsJsonArray("priceList").add(price("price-10-club", 0.99, "day", 1));
                fastLane.getAsJsonArray("purchaseInfo").add(club);
                // Night Shift HD rented from in ten minutes, SD from in four
                data.array("purchases").add(purchase("pg-6-hd", "price-6-hd", now + 600000L));
                data.array("purchases").add(purchase("pg-6-sd", "price-6-sd", now + 240000L));
                // Mountain Echo rented two days ago, ending in 35 s
                data.array("purchases").add(purchase("pg-4", "price-4", now - 2 * DAY + 35000));
            }
            app.steps(AppLauncher.SIGN_IN);
            StoreApi store = StoreManager.getInstance();
            PurchasedProduct ended = (PurchasedProduct) store.getProduct("media-4", ContentType.ON_DEMAND);

            // free (zero price in Basic TV), purchased, visible in Movie Club only; pre-order only before the five-minute lead-in
            assertEquals(Availability.FREE, store.getProduct("media-1", ContentType.ON_DEMAND).getAvailability());
            assertEquals(Availability.PURCHASED, store.getProduct("media-5", ContentType.ON_DEMAND).getAvailability());
            SubscriptionProduct clubOnly = (SubscriptionProduct) store.getProduct("media-7", ContentType.ON_DEMAND);
            assertEquals(Availability.UNAVAILABLE_BUT_VISIBLE, clubOnly.getAvailability());
            PurchasedProduct preOrder = (PurchasedProduct) store.getProduct("media-6-hd", ContentType.ON_DEMAND);
            PurchasedProduct leadIn = (PurchasedProduct) store.getProduct("media-6-sd", ContentType.ON_DEMAND);
            assertTrue(preOrder.isAvailable() && !preOrder.isExpired());
            assertFalse(leadIn.isAvailable() || leadIn.isExpired());

            // neither a free film nor one outside Alex's packages is bought, even with billing paying
            data.object("billing").addProperty("paid", true);
            int bought = data.array("purchases").size();
            SubscriptionProduct free = (SubscriptionProduct) store.getProduct("media-1", ContentType.ON_DEMAND);
            try {
                store.purchaseSubscription(free, free.getPurchaseOffers().get(0), free.getPurchaseOffers().get(0).getPriceList().get(0));
                fail("bought a free film");
            } catch (PurchaseException expected) {
            }
            try {
                store.purchaseSubscription(clubOnly, clubOnly.getPurchaseOffers().get(0), clubOnly.getPurchaseOffers().get(0).getPriceList().get(0));
                fail("bought a film outside the subscriber's packages");
            } catch (ProductUnavailableException expected) {
            }
            assertEquals(bought, data.array("purchases").size());

            // offers shown: the cheapest price of Alex's packages only (ties all listed), each with its rental period
            List<Subscription> subscriptions = SubscriptionManagerImpl.getInstance().getSubscriptions();
            SubscriptionProduct fastLane = (SubscriptionProduct) store.getProduct("media-10", ContentType.ON_DEMAND);
            assertEquals("price-10", fastLane.getCheapestPriceItem(subscriptions).getId());
            PurchaseItemsSelectionLayout offers = new PurchaseItemsSelectionLayout(app.current());
            offers.populateItems(fastLane, null, subscriptions, null);
            assertEquals(Arrays.asList("2 days 2.99 EUR", "1 hour 2.99 EUR", "fixed period 2.99 EUR"), rows(offers));
            PurchaseSubscriptionSelectionLayout movieClub = new PurchaseSubscriptionSelectionLayout(app.current());
            movieClub.showSubscription(SubscriptionManagerImpl.getInstance().getProductById("pkg-movies"), null);
            assertEquals(Arrays.asList("1 month 9.99 EUR"), rows(movieClub));
            // prices are rounded to local.PRICE_DECIMALS
            ConfigurationManager.getInstance().put("local.PRICE_DECIMALS", 1);
            assertEquals("3 EUR", LocalizationManager.getInstance().formatCurrency("EUR", fastLane.getCheapestPriceItem(subscriptions).getPrice().getValue()));
            ConfigurationManager.getInstance().put("local.PRICE_DECIMALS", 2);

            // "new" holds the films added within PURCHASE_PERIOD_DAYS, one per movie; "top" is not dated
            ConfigurationManager.getInstance().put("local.PURCHASE_PERIOD_DAYS", 7);
            assertEquals(Arrays.asList("pg-2", "pg-4", "pg-6-hd", "pg-7", "pg-10"), ids(store.getCategoryProducts("cat-new", "new")));
            assertEquals(Arrays.asList("pg-6-hd", "pg-2", "pg-1", "pg-7"), ids(store.getCategoryProducts("cat-top", "top")));

            // a rental that ends stops counting at once, though the purchased list is kept for a day; its offer counts again
            while (System.currentTimeMillis() < ended.getConsumptionPeriod().getEndMillis() + 300) app.run(200);
            assertEquals(3, store.getPurchasedProducts().size());
            assertEquals(Availability.PURCHASABLE, store.getProduct("media-4", ContentType.ON_DEMAND).getAvailability());

            // consumption periods checked before playing: started (or within five minutes) plays; later or ended says why
            ProductOptionsDialogFragment options = ProductOptionsDialogFragment.newInstance(free, null, null);
            options.showInActivity(app.current());
            app.run(1500);
            assertTrue(options.checkAvailability(free) && options.checkAvailability(leadIn));
            assertFalse(options.checkAvailability(preOrder));
            app.run(500);
            Date start = new Date(preOrder.getConsumptionPeriod().getStartTime());
            assertTrue(AppLauncher.texts().contains("Available at " + LocalizationManager.getInstance().formatTime(start)));
            app.steps("tap:OK");
            assertFalse(options.checkAvailability(ended));
            app.run(500);
            assertTrue(AppLauncher.texts().contains("Purchase availability period expired"));
        } finally {
            app.close();
        }
    }

    private static JsonObject price(String id, double value, String unit, int length) {
        return JsonParser.parseString("{\"id\":\"" + id + "\",\"price\":{\"value\":" + value + ",\"type\":\"currency\",\"symbol\":\"EUR\"},"
                + "\"billingType\":\"one-time\",\"rentalPeriodUnit\":\"" + unit + "\",\"rentalPeriodValue\":" + length + "}").getAsJsonObject();
    }

    /** Alex's purchase of the product at that price item, its rental period starting then. */
    private static JsonObject purchase(String productId, String priceItemId, long from) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("subscriberId", "subscriber-1001");
        purchase.addProperty("productId", productId);
        purchase.addProperty("priceItemId", priceItemId);
        purchase.addProperty("from", from);
        return purchase;
    }

    /** Each offer row's rental period and price. */
    private static List<String> rows(ViewGroup layout) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.purchaseable_item_rental_period)).getText() + " "
                    + ((TextView) row.findViewById(R.id.purchaseable_item_price)).getText());
        }
        return rows;
    }

    private static List<String> ids(List<? extends Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products) ids.add(product.getId());
        return ids;
    }
}
