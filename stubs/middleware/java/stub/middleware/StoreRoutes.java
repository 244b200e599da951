// Stand-in for the operator's middleware server (see MiddlewareServer): the store: categories, products, content info and media, favourites, purchases (answered unpaid), subscriptions and promotions.
// Purchases and subscribing go to a billing stand-in that answers unpaid (402) unless a test sets
// data-store.json's "billing"."paid" to true; then the purchase or subscription is recorded.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class StoreRoutes {

    private static final long DAY = 24 * 60 * 60000L;
    private static final String PURCHASED = "/restapi/rest/{regionId}/{userId}/store/purchased-products";
    private static final String ACTIVE = "/restapi/rest/{regionId}/{userId}/store/active-subscriptions";
    private static final String FAVOURITES = "/restapi/rest/{regionId}/{userId}/store/products/favourite";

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

        // Products offered by a public package or by a private one named in include_private_subscription_id_list.
        server.route("GET", "/restapi/rest/{regionId}/store/visible-products", c -> c.page(visible(data, c)));

        // Visible products by purchases (order_type most-purchased), page_size of them.
        server.route("GET", "/restapi/stag/{regionId}/store/visible-products", c -> {
            List<JsonObject> products = visible(data, c);
            products.sort(Comparator.comparingLong((JsonObject o) -> -o.get("purchases").getAsLong()));
            return c.page(products);
        });

        // Content infos by plays (most-watched) or rating (top-rated).
        server.route("GET", "/restapi/stag/{regionId}/content/content-infos", c -> {
            List<JsonObject> infos = StubData.objects(data.array("contentInfos"));
            String by = "top-rated".equals(c.param("order_type")) ? "rating" : "plays";
            infos.sort(Comparator.comparingDouble((JsonObject o) -> by.equals("plays") ? -o.get("plays").getAsDouble()
                    : -o.getAsJsonObject("details").get("imdbRating").getAsDouble()));
            return c.page(infos);
        });

        // Movies for the profile: visible ones it may watch and has not bought, most played first;
        // none when the profile turned recommendations off.
        server.route("GET", "/restapi/stag/{regionId}/{userId}/system-recommendations/products", c -> {
            List<JsonObject> products = new ArrayList<>();
            if (!c.profile.get("vodRecommend").getAsBoolean()) return c.page(products);
            for (JsonObject product : visible(data, c)) {
                if (product.get("ageRating").getAsInt() <= c.profile.get("ageRating").getAsInt() && purchase(data, c.subscriber, product.get("id").getAsString()) == null) {
                    products.add(product);
                }
            }
            products.sort(Comparator.comparingLong((JsonObject o) -> -info(data, o).get("plays").getAsLong()));
            return c.page(products);
        });

        // Store categories; tag narrows them to one special category, whose products are then
        // those whose purchase period started after purchase_period_start_gt_date.
        server.route("GET", "/restapi/rest/{regionId}/store/categories", c -> {
            List<JsonObject> categories = new ArrayList<>();
            String tag = c.param("tag");
            String after = c.param("purchase_period_start_gt_date");
            for (JsonObject category : StubData.objects(data.array("storeCategories"))) {
                if (tag != null && (category.get("tag").isJsonNull() || !category.get("tag").getAsString().equalsIgnoreCase(tag))) continue;
                JsonObject copy = category.deepCopy();
                if (after != null) {
                    long from = LocalDate.parse(after).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    JsonArray ids = new JsonArray();
                    for (JsonElement id : category.getAsJsonArray("purchaseGroupsIds")) {
                        JsonObject product = StubData.find(data.array("products"), "id", id.getAsString());
                        if (product != null && added(product) >= from) ids.add(id);
                    }
                    copy.add("purchaseGroupsIds", ids);
                }
                categories.add(copy);
            }
            return c.page(categories);
        });

        server.route("GET", "/restapi/rest/{regionId}/content/info/{contentInfoId}", c -> {
            JsonObject info = StubData.find(data.array("contentInfos"), "id", c.var("contentInfoId"));
            return info == null ? Reply.error(404, 404, "No such content info") : Reply.json(info);
        });

        // Content medias of one content info (content_info_id) or by id (content_media_id_list, comma-separated).
        server.route("GET", "/restapi/rest/{regionId}/content/media", c -> {
            String ids = "," + c.param("content_media_id_list", "") + ",";
            List<JsonObject> medias = new ArrayList<>();
            for (JsonObject media : StubData.objects(data.array("contentMedias"))) {
                if (media.get("contentInfoId").getAsString().equals(c.param("content_info_id")) || ids.contains("," + media.get("id").getAsString() + ",")) {
                    medias.add(media(media, c));
                }
            }
            return c.page(medias);
        });

        // The profile's favourite products, as purchase group ids.
        server.route("GET", FAVOURITES, c -> {
            List<JsonElement> ids = new ArrayList<>();
            for (JsonObject favourite : favourites(data, c.profile)) ids.add(favourite.get("productId"));
            return c.page(ids);
        });

        server.route("POST", FAVOURITES, c -> {
            String id = c.param("purchase_group_id", "");
            if (StubData.find(data.array("products"), "id", id) == null) return Reply.error(404, 404, "No such product " + id);
            for (JsonObject favourite : favourites(data, c.profile)) {
                if (favourite.get("productId").getAsString().equals(id)) return Reply.error(409, 409, "Already a favourite");
            }
            JsonObject favourite = new JsonObject();
            favourite.addProperty("profileId", c.profile.get("idProfile").getAsLong());
            favourite.addProperty("productId", id);
            data.array("favourites").add(favourite);
            return Reply.status(201);
        });

        server.route("DELETE", FAVOURITES + "/{productId}", c -> {
            for (JsonObject favourite : favourites(data, c.profile)) {
                if (favourite.get("productId").getAsString().equals(c.var("productId"))) {
                    data.array("favourites").remove(favourite);
                    return Reply.status(204);
                }
            }
            return Reply.error(404, 404, "Not a favourite");
        });

        // The subscriber's purchases that have not ended.
        server.route("GET", PURCHASED, c -> {
            List<JsonObject> purchased = new ArrayList<>();
            for (JsonObject purchase : StubData.objects(data.array("purchases"))) {
                if (purchase.get("subscriberId").getAsString().equals(c.subscriber.get("id").getAsString())) {
                    JsonObject product = purchasedProduct(data, purchase);
                    if (product.getAsJsonObject("availabilityPeriod").get("to").getAsLong() > System.currentTimeMillis()) purchased.add(product);
                }
            }
            return c.page(purchased);
        });

        // Buying a product's price item under an active subscription: 409 with code 303 when it is
        // bought already, 402 while billing answers unpaid, else the purchase.
        server.route("POST", PURCHASED, c -> {
            JsonObject product = StubData.find(data.array("products"), "id", c.param("purchase_group_id", ""));
            if (product == null) return Reply.error(404, 404, "No such product");
            JsonObject offer = StubData.find(product.getAsJsonArray("purchaseInfo"), "subscriptionId", c.param("subscription_id", ""));
            if (offer == null || !offer.get("offerVersion").getAsString().equals(c.param("offer_version"))
                    || StubData.find(offer.getAsJsonArray("priceList"), "id", c.param("price_item_id", "")) == null) {
                return Reply.error(400, 400, "No such offer or price item");
            }
            if (!active(data, c.subscriber, c.param("subscription_id"))) return Reply.error(403, 403, "Subscription not active");
            if (purchase(data, c.subscriber, product.get("id").getAsString()) != null) return Reply.error(409, 303, "Product already purchased");
            if (!data.object("billing").get("paid").getAsBoolean()) return Reply.error(402, 402, "Payment not completed");
            JsonObject purchase = new JsonObject();
            purchase.addProperty("subscriberId", c.subscriber.get("id").getAsString());
            purchase.addProperty("productId", product.get("id").getAsString());
            purchase.addProperty("priceItemId", c.param("price_item_id"));
            purchase.addProperty("from", System.currentTimeMillis());
            data.array("purchases").add(purchase);
            product.addProperty("purchases", product.get("purchases").getAsLong() + 1);
            return Reply.json(201, purchasedProduct(data, purchase));
        });

        // The subscriber's active subscriptions, their periods around the current time.
        server.route("GET", ACTIVE, c -> {
            JsonArray active = new JsonArray();
            for (JsonObject subscription : activeSubscriptions(data, c.subscriber)) active.add(subscription);
            return Reply.json(active);
        });

        // Subscribing to a package: 409 when subscribed already, 402 while billing answers unpaid.
        server.route("POST", ACTIVE, c -> {
            JsonObject pkg = StubData.find(data.array("subscriptionPackages"), "id", c.param("subscription_id", ""));
            if (pkg == null) return Reply.error(404, 404, "No such subscription");
            if (!pkg.getAsJsonObject("purchaseInfo").get("offerVersion").getAsString().equals(c.param("offer_version"))) {
                return Reply.error(400, 400, "Offer version changed");
            }
            if (active(data, c.subscriber, pkg.get("id").getAsString())) return Reply.error(409, 409, "Already subscribed");
            if (!data.object("billing").get("paid").getAsBoolean()) return Reply.error(402, 402, "Payment not completed");
            JsonObject subscription = new JsonObject();
            subscription.addProperty("id", "active-" + (data.array("activeSubscriptions").size() + 1));
            subscription.addProperty("subscriberId", c.subscriber.get("id").getAsString());
            subscription.addProperty("subscriptionId", pkg.get("id").getAsString());
            subscription.addProperty("status", "recurring");
            subscription.addProperty("fromDays", 0);
            subscription.addProperty("toDays", 30);
            data.array("activeSubscriptions").add(subscription);
            return Reply.json(201, subscription);
        });

        // A subscription's status: canceled (ends with its period) or recurring again.
        server.route("PUT", ACTIVE + "/{activeSubscriptionId}", c -> {
            JsonObject subscription = StubData.find(data.array("activeSubscriptions"), "id", c.var("activeSubscriptionId"));
            if (subscription == null || !subscription.get("subscriberId").getAsString().equals(c.subscriber.get("id").getAsString())) {
                return Reply.error(404, 404, "No such active subscription");
            }
            String status = c.param("status", "");
            if (!status.equals("canceled") && !status.equals("recurring")) return Reply.error(400, 400, "Unknown status " + status);
            subscription.addProperty("status", status);
            return Reply.json(subscription);
        });

        // The region's promotions.
        server.route("GET", "/restapi/rest/{regionId}/promotions", c -> Reply.json(data.array("promotions")));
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

    private static boolean active(StubData data, JsonObject subscriber, String subscriptionId) {
        for (JsonObject active : activeSubscriptions(data, subscriber)) {
            if (active.get("subscriptionId").getAsString().equals(subscriptionId)) return true;
        }
        return false;
    }

    /** Products of the type (all types when null), only those offered by the package when one is named. */
    private static List<JsonObject> products(StubData data, String type, String subscriptionId) {
        List<JsonObject> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonObject product : StubData.objects(data.array("products"))) {
            if (type != null && !product.get("type").getAsString().equals(type)) continue;
            if (subscriptionId != null && StubData.find(product.getAsJsonArray("purchaseInfo"), "subscriptionId", subscriptionId) == null) continue;
            JsonObject copy = product.deepCopy();
            copy.add("purchasePeriod", period(added(product), now + 365 * DAY));
            copy.add("consumptionPeriod", period(added(product), now + 365 * DAY));
            result.add(copy);
        }
        return result;
    }

    private static List<JsonObject> visible(StubData data, Call c) {
        String privateIds = "," + c.param("include_private_subscription_id_list", "") + ",";
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject product : products(data, c.param("purchase_item_type"), null)) {
            for (JsonObject offer : StubData.objects(product.getAsJsonArray("purchaseInfo"))) {
                JsonObject pkg = StubData.find(data.array("subscriptionPackages"), "id", offer.get("subscriptionId").getAsString());
                if (!pkg.get("isPrivate").getAsBoolean() || privateIds.contains("," + pkg.get("id").getAsString() + ",")) {
                    result.add(product);
                    break;
                }
            }
        }
        return result;
    }

    /** When the product was added to the store: addedDays before now (live products: a year). */
    private static long added(JsonObject product) {
        return System.currentTimeMillis() - (product.has("addedDays") ? product.get("addedDays").getAsLong() : 365) * DAY;
    }

    private static JsonObject info(StubData data, JsonObject product) {
        String mediaId = product.getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString();
        JsonObject media = StubData.find(data.array("contentMedias"), "id", mediaId);
        return StubData.find(data.array("contentInfos"), "id", media.get("contentInfoId").getAsString());
    }

    /** A content media with its stream and its trailer's as media resources (include_media_resources). */
    private static JsonObject media(JsonObject media, Call c) {
        JsonObject copy = media.deepCopy();
        copy.remove("stream");
        if ("true".equals(c.param("include_media_resources"))) {
            copy.add("mediaResources", resources(c, media.get("stream").getAsString(), media.get("duration").getAsInt() * 60));
            copy.getAsJsonObject("promo").add("mediaResources",
                    resources(c, "/streams/vod/" + media.getAsJsonObject("promo").get("id").getAsString() + ".m3u8", 120));
        }
        return copy;
    }

    private static JsonArray resources(Call c, String path, int seconds) {
        JsonObject resource = new JsonObject();
        resource.addProperty("src", c.origin() + path);
        resource.addProperty("protocolStack", "hls");
        resource.addProperty("profiles", "stb,tablet,mobile-device");
        resource.addProperty("provider", "middleware");
        resource.addProperty("signOauth", false);
        resource.addProperty("duration", seconds * 1000); // the app reads a media resource's duration in ms
        JsonArray resources = new JsonArray();
        resources.add(resource);
        return resources;
    }

    private static List<JsonObject> favourites(StubData data, JsonObject profile) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject favourite : StubData.objects(data.array("favourites"))) {
            if (favourite.get("profileId").getAsLong() == profile.get("idProfile").getAsLong()) result.add(favourite);
        }
        return result;
    }

    /** The subscriber's purchase of the product that has not ended, or null. */
    private static JsonObject purchase(StubData data, JsonObject subscriber, String productId) {
        for (JsonObject purchase : StubData.objects(data.array("purchases"))) {
            if (purchase.get("subscriberId").getAsString().equals(subscriber.get("id").getAsString())
                    && purchase.get("productId").getAsString().equals(productId)
                    && purchasedProduct(data, purchase).getAsJsonObject("availabilityPeriod").get("to").getAsLong() > System.currentTimeMillis()) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * A purchase as the app reads it: the product, its availability period (from the purchase, or
     * fromDays before now, for the price item's rental period) and the price item paid.
     */
    private static JsonObject purchasedProduct(StubData data, JsonObject purchase) {
        JsonObject product = StubData.find(data.array("products"), "id", purchase.get("productId").getAsString()).deepCopy();
        JsonObject priceItem = null;
        for (JsonObject offer : StubData.objects(product.getAsJsonArray("purchaseInfo"))) {
            JsonObject found = StubData.find(offer.getAsJsonArray("priceList"), "id", purchase.get("priceItemId").getAsString());
            if (found != null) priceItem = found;
        }
        long from = purchase.has("from") ? purchase.get("from").getAsLong() : System.currentTimeMillis() + purchase.get("fromDays").getAsLong() * DAY;
        String unit = priceItem.get("rentalPeriodUnit").getAsString();
        long length = priceItem.get("rentalPeriodValue").getAsLong() * (unit.equals("hour") ? DAY / 24 : unit.equals("month") ? 30 * DAY : DAY);
        product.remove("purchaseInfo");
        JsonObject info = new JsonObject();
        info.add("priceItem", priceItem);
        product.add("purchaseInfo", info);
        product.add("availabilityPeriod", period(from, from + length));
        return product;
    }

    static JsonObject period(long from, long to) {
        JsonObject period = new JsonObject();
        period.addProperty("from", from);
        period.addProperty("to", to);
        return period;
    }
}
