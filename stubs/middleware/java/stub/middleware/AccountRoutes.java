// Stand-in for the operator's middleware server (see MiddlewareServer): device sign-in (OAuth 1
// out of band, the subscriber's auth PIN as verifier), the subscriber's profiles, PIN checks,
// avatars, entitlement features and devices.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class AccountRoutes {

    private static final String PROFILES = "/restapi/rest/{regionId}/{userId}/profiles";

    private AccountRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();

        // Step 1: a request token for the device (the consumer), signed with empty secrets.
        server.open("POST", "/restapi/oauth/request_token", c -> {
            String device = c.oauth().get("oauth_consumer_key");
            if (device == null || !c.signatureValid("", "")) return Reply.error(401, 401, "Signature invalid");
            StubData.Token token = new StubData.Token(device);
            data.requestTokens.put(token.token, token);
            return Reply.text("oauth_token=" + token.token + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
        });

        // Step 2: the auth PIN (the verifier) names the subscriber; the answer is its main profile.
        server.open("POST", "/restapi/oauth/authorize", c -> {
            StubData.Token token = signedRequestToken(c, data);
            if (token == null) return Reply.error(401, 401, "Request token not valid");
            String pin = c.param("oauth_verifier", "");
            JsonObject subscriber = null;
            for (JsonObject s : data.subscribers()) {
                if (s.get("authPin").getAsString().equals(pin)) subscriber = s;
            }
            if (subscriber == null) return Reply.error(403, 403, "Authentication PIN not valid");
            JsonObject owner = data.subscriberOfDevice(token.consumerKey);
            if (owner != null && owner != subscriber) return Reply.error(409, 409, "Device is registered to another subscriber");
            if (owner == null && subscriber.getAsJsonArray("devices").size() >= subscriber.get("maxDevices").getAsInt()) {
                return Reply.error(429, 429, "Device limit reached");
            }
            token.subscriber = subscriber;
            token.verifier = pin;
            return Reply.json(data.userJson(data.mainProfile(subscriber), subscriber));
        });

        // Step 3: the authorized request token becomes the device's access token; the device is registered.
        server.open("POST", "/restapi/oauth/access_token", c -> {
            StubData.Token request = signedRequestToken(c, data);
            if (request == null || request.subscriber == null || !request.verifier.equals(c.param("oauth_verifier"))) {
                return Reply.error(401, 401, "Request token not authorized");
            }
            data.requestTokens.remove(request.token);
            StubData.Token access = new StubData.Token(request.consumerKey);
            access.subscriber = request.subscriber;
            data.accessTokens.put(access.token, access);
            JsonArray devices = request.subscriber.getAsJsonArray("devices");
            if (StubData.find(devices, "deviceUid", request.consumerKey) == null) {
                JsonObject device = new JsonObject();
                device.addProperty("deviceUid", request.consumerKey);
                device.addProperty("registrationTimestamp", System.currentTimeMillis());
                device.addProperty("deviceId", StubData.nextId(devices, "deviceId"));
                device.addProperty("consumerType", "ANDROID_STB");
                device.addProperty("deviceDescription", "Android TV " + (devices.size() + 1));
                device.addProperty("deviceModel", String.valueOf(c.header("User-Agent")));
                devices.add(device);
            }
            return Reply.text("oauth_token=" + access.token + "&oauth_token_secret=" + access.secret);
        });

        server.route("GET", PROFILES, c -> {
            List<JsonObject> users = new ArrayList<>();
            for (JsonObject p : StubData.objects(c.subscriber.getAsJsonArray("profiles"))) users.add(data.userJson(p, c.subscriber));
            return c.page(users);
        });

        // A new profile, made by the main profile; the answer carries its login PIN.
        server.route("POST", PROFILES, c -> {
            if (!c.profile.get("isDefault").getAsBoolean()) return Reply.error(403, 403, "Only the main profile manages profiles");
            String name = c.param("name", "").trim();
            if (name.isEmpty()) return Reply.error(400, 400, "Name missing");
            JsonArray profiles = c.subscriber.getAsJsonArray("profiles");
            JsonObject main = data.mainProfile(c.subscriber);
            JsonObject profile = new JsonObject();
            profile.addProperty("idProfile", StubData.nextId(profiles, "idProfile"));
            profile.addProperty("name", name);
            profile.addProperty("nickname", name);
            profile.addProperty("isDefault", false);
            profile.addProperty("idAvatar", data.array("avatars").get(0).getAsJsonObject().get("avatarId").getAsLong());
            profile.addProperty("ageRating", main.get("ageRating").getAsInt());
            profile.addProperty("language", main.get("language").getAsString());
            profile.addProperty("autoSub", false);
            profile.addProperty("autoAudio", true);
            profile.addProperty("autoReminderTime", main.get("autoReminderTime").getAsInt());
            profile.addProperty("tvRecommend", true);
            profile.addProperty("vodRecommend", true);
            profile.addProperty("autoLogin", false);
            profile.add("autoLoginDevices", new JsonArray());
            profile.addProperty("loginPin", String.format("%04d", (int) (Math.random() * 10000)));
            profile.addProperty("parentalPin", main.get("parentalPin").getAsString());
            profile.add("hiddenChannels", new JsonArray());
            profile.add("channelChanges", new JsonArray());
            profile.add("reminders", new JsonArray());
            JsonObject favourites = new JsonObject();
            favourites.addProperty("id", TvRoutes.nextCategoryId(c));
            favourites.addProperty("name", "Favourites");
            favourites.addProperty("type", "FAVORITES");
            favourites.add("channelIds", new JsonArray());
            favourites.addProperty("visible", true);
            favourites.addProperty("deletable", false);
            favourites.addProperty("reorderable", true);
            JsonArray categories = new JsonArray();
            categories.add(favourites);
            profile.add("categories", categories);
            profiles.add(profile);
            JsonObject user = data.userJson(profile, c.subscriber);
            user.addProperty("loginPin", profile.get("loginPin").getAsString());
            return Reply.json(201, user);
        });

        server.route("GET", PROFILES + "/{targetUserId}", c -> {
            JsonObject target = data.profile(c.subscriber, c.var("targetUserId"));
            return target == null ? Reply.error(404, 404, "No such profile") : Reply.json(data.userJson(target, c.subscriber));
        });

        // Profile settings, given in the query string; a profile changes itself, the main profile any.
        server.route("PUT", PROFILES + "/{targetUserId}", c -> {
            JsonObject target = data.profile(c.subscriber, c.var("targetUserId"));
            if (target == null) return Reply.error(404, 404, "No such profile");
            if (target != c.profile && !c.profile.get("isDefault").getAsBoolean()) return Reply.error(403, 403, "Not allowed");
            for (String field : new String[]{"name", "nickname", "email", "language"}) {
                if (c.param(field) != null) target.addProperty(field, c.param(field));
            }
            for (String field : new String[]{"ageRating", "autoReminderTime"}) {
                if (c.param(field) != null) target.addProperty(field, Integer.parseInt(c.param(field)));
            }
            for (String field : new String[]{"autoSub", "autoAudio", "tvRecommend", "vodRecommend"}) {
                if (c.param(field) != null) target.addProperty(field, Boolean.parseBoolean(c.param(field)));
            }
            if (c.param("idAvatar") != null) {
                if (StubData.find(data.array("avatars"), "avatarId", c.param("idAvatar")) == null) return Reply.error(400, 400, "No such avatar");
                target.addProperty("idAvatar", Long.parseLong(c.param("idAvatar")));
            }
            if (c.param("pin") != null) {
                Reply refused = changePin(c, target);
                if (refused != null) return refused;
            }
            return Reply.json(data.userJson(target, c.subscriber));
        });

        server.route("DELETE", PROFILES + "/{targetUserId}", c -> {
            JsonObject target = data.profile(c.subscriber, c.var("targetUserId"));
            if (target == null) return Reply.error(404, 404, "No such profile");
            if (!c.profile.get("isDefault").getAsBoolean() || target.get("isDefault").getAsBoolean()) {
                return Reply.error(403, 403, "Not allowed");
            }
            c.subscriber.getAsJsonArray("profiles").remove(target);
            return Reply.status(204);
        });

        // The profile's login PIN (type system) or parental PIN (type parental).
        server.route("POST", "/restapi/rest/{regionId}/{userId}/validate-access", c -> {
            String type = c.param("type", "");
            if (!type.equals("system") && !type.equals("parental")) return Reply.error(400, 400, "Unknown PIN type " + type);
            JsonObject result = new JsonObject();
            result.addProperty("valid", c.profile.get(type.equals("system") ? "loginPin" : "parentalPin").getAsString().equals(c.param("pin")));
            return Reply.json(result);
        });

        server.route("GET", "/restapi/rest/{regionId}/avatars", c -> Reply.json(data.array("avatars")));

        server.route("GET", "/restapi/rest/{regionId}/{userId}/access/features", c -> Reply.json(c.subscriber.getAsJsonObject("features")));

        // Channels hidden from a profile (parental lock), as a list of channel ids.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/profiles/channels/hidden/{targetUserId}", c -> {
            JsonObject target = data.profile(c.subscriber, c.var("targetUserId"));
            return target == null ? Reply.error(404, 404, "No such profile") : Reply.json(target.getAsJsonArray("hiddenChannels"));
        });

        server.route("PUT", "/restapi/rest/{regionId}/{userId}/profiles/channels/hidden/{targetUserId}", c -> {
            JsonObject target = data.profile(c.subscriber, c.var("targetUserId"));
            if (target == null) return Reply.error(404, 404, "No such profile");
            JsonArray hidden = new JsonArray();
            for (String id : c.param("channels", "").split(",")) {
                if (!id.trim().isEmpty()) hidden.add(new JsonPrimitive(id.trim()));
            }
            target.add("hiddenChannels", hidden);
            return Reply.status(204);
        });

        devices(server);
    }

    /** The subscriber's devices, as registered at sign-in. */
    private static void devices(MiddlewareServer server) {
        String device = "/restapi/rest/{regionId}/{userId}/devices/{deviceId}";
        server.route("GET", "/restapi/rest/{regionId}/{userId}/devices", c -> Reply.json(c.subscriber.getAsJsonArray("devices")));

        // A removed device loses its access tokens.
        server.route("DELETE", device, c -> {
            JsonObject removed = StubData.find(c.subscriber.getAsJsonArray("devices"), "deviceId", c.var("deviceId"));
            if (removed == null) return Reply.error(404, 404, "No such device");
            c.subscriber.getAsJsonArray("devices").remove(removed);
            c.data.accessTokens.values().removeIf(t -> t.consumerKey.equals(removed.get("deviceUid").getAsString()));
            return Reply.status(204);
        });

        // A new description (device_desc) for the device.
        server.route("POST", device, c -> {
            JsonObject named = StubData.find(c.subscriber.getAsJsonArray("devices"), "deviceId", c.var("deviceId"));
            if (named == null) return Reply.error(404, 404, "No such device");
            if (c.param("device_desc", "").trim().isEmpty()) return Reply.error(400, 400, "Description missing");
            named.addProperty("deviceDescription", c.param("device_desc").trim());
            return Reply.json(201, named);
        });
    }

    /**
     * A new PIN given with the profile settings (pin, type): type system is the profile's login
     * PIN; type parental is the subscriber's parental PIN, which only the main profile sets and
     * every profile shares.
     */
    private static Reply changePin(Call c, JsonObject target) {
        String pin = c.param("pin");
        if (pin.trim().isEmpty()) return Reply.error(400, 400, "PIN missing");
        switch (c.param("type", "")) {
            case "system":
                target.addProperty("loginPin", pin);
                return null;
            case "parental":
                if (!c.profile.get("isDefault").getAsBoolean()) return Reply.error(403, 403, "Only the main profile sets the parental PIN");
                for (JsonObject p : StubData.objects(c.subscriber.getAsJsonArray("profiles"))) p.addProperty("parentalPin", pin);
                return null;
            default:
                return Reply.error(400, 400, "Unknown PIN type " + c.param("type"));
        }
    }

    /** The request token named in the form, checked against the consumer and the signature. */
    private static StubData.Token signedRequestToken(Call c, StubData data) throws Exception {
        StubData.Token token = data.requestTokens.get(c.param("oauth_token"));
        if (token == null || !token.consumerKey.equals(c.oauth().get("oauth_consumer_key")) || !c.signatureValid("", token.secret)) {
            return null;
        }
        return token;
    }
}
