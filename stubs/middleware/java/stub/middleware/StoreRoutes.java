// Stand-in for the operator's middleware server (see MiddlewareServer): the store: categories, products, content info and media, favourites, purchases (answered unpaid), subscriptions and promotions.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class StoreRoutes {

    private static final long DAY = 24 * 60 * 60000L;

    private StoreRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();

        // The region's subscription packages.
        server.route("GET", "/restapi/rest/{regionId}/store/subscriptions", c -> c.page(StubData.objects(data.array("subscriptionPackages"))));

        // The region's products of one type (purchase_item_type), each with its offers.
        server.route("GET", "/restapi/rest/{regionId}/store/products", c -> c.page(products(data, c.param("purchase_item_type"), null)));

        // The products that one subscription package offers.
        server.route("GET", "/restapi/rest/{regionId}/store/subscriptions/{subscriptionId}/products", c -> {
            if (StubData.find(data.array("subscriptionPackages"), "id", c.var("subscriptionId")) == null) {
                return Reply.error(404, 404, "No such subscription");
            }
            return c.page(products(data, c.param("purchase_item_type"), c.var("subscriptionId")));
        });

        // The subscriber's active subscriptions, their periods around the current time.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/store/active-subscriptions", c -> {
            JsonArray active = new JsonArray();
            for (JsonObject subscription : activeSubscriptions(data, c.subscriber)) active.add(subscription);
            return Reply.json(active);
        });

        // The subscriber's purchases that have not ended.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/store/purchased-products", c -> {
            List<JsonObject> purchased = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (JsonObject purchase : StubData.objects(data.array("purchases"))) {
                if (purchase.get("subscriberId").getAsString().equals(c.subscriber.get("id").getAsString())
                        && purchase.getAsJsonObject("availabilityPeriod").get("to").getAsLong() > now) {
                    purchased.add(purchase);
                }
            }
            return c.page(purchased);
        });
    }

    /** The active subscriptions of the subscriber, with availabilityPeriod from fromDays to toDays around now. */
    static List<JsonObject> activeSubscriptions(StubData data, JsonObject subscriber) {
        List<JsonObject> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonObject active : StubData.objects(data.array("activeSubscriptions"))) {
            if (!active.get("subscriberId").getAsString().equals(subscriber.get("id").getAsString())) continue;
            JsonObject subscription = active.deepCopy();
            subscription.add("availabilityPeriod", period(now + active.get("fromDays").getAsLong() * DAY, now + active.get("toDays").getAsLong() * DAY));
            result.add(subscription);
        }
        return result;
    }

    /** Products of the type (all types when null), only those offered by the package when one is named. */
    private static List<JsonObject> products(StubData data, String type, String subscriptionId) {
        List<JsonObject> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonObject product : StubData.objects(data.array("products"))) {
            if (type != null && !product.get("type").getAsString().equals(type)) continue;
            if (subscriptionId != null && StubData.find(product.getAsJsonArray("purchaseInfo"), "subscriptionId", subscriptionId) == null) continue;
            JsonObject copy = product.deepCopy();
            copy.add("purchasePeriod", period(now - 30 * DAY, now + 365 * DAY));
            copy.add("consumptionPeriod", period(now - 30 * DAY, now + 365 * DAY));
            result.add(copy);
        }
        return result;
    }

    static JsonObject period(long from, long to) {
        JsonObject period = new JsonObject();
        period.addProperty("from", from);
        period.addProperty("to", to);
        return period;
    }
}
