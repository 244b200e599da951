// Stand-in for the operator's middleware server (see MiddlewareServer): the data file, loaded
// once, plus everything the app writes, kept in memory (the file itself is never written).
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubData {

    /** An OAuth token this server issued: a request token until authorized and exchanged, then an access token. */
    static final class Token {
        final String token;
        final String secret;
        final String consumerKey;
        JsonObject subscriber;
        String verifier;

        Token(String consumerKey) {
            this.token = randomHex(16);
            this.secret = randomHex(16);
            this.consumerKey = consumerKey;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The whole data file; handlers change the parts the app writes (profiles, devices...). */
    public final JsonObject root;
    final Map<String, Token> requestTokens = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    /** Time the data was loaded: the theme package's Last-Modified. */
    public final long loadedAt = System.currentTimeMillis() / 1000 * 1000;

    public StubData(JsonObject root) {
        this.root = root;
    }

    /** Reads the data file, then the top-level entries of each data-*.json beside it (one file an area). */
    public static StubData load(Path file) throws IOException {
        JsonObject root = read(file);
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(file.toAbsolutePath().getParent(), "data-*.json")) {
            for (Path part : parts) {
                for (Map.Entry<String, JsonElement> e : read(part).entrySet()) root.add(e.getKey(), e.getValue());
            }
        }
        return new StubData(root);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }

    public JsonObject object(String name) {
        return root.getAsJsonObject(name);
    }

    public JsonArray array(String name) {
        return root.getAsJsonArray(name);
    }

    /** The objects of an array, as a list the caller may filter and sort. */
    public static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    /** The first object of the array whose field has the given value (compared as text), or null. */
    public static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** One more than the largest number in that field of the array's objects. */
    public static long nextId(JsonArray array, String field) {
        long max = 0;
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull()) max = Math.max(max, v.getAsLong());
        }
        return max + 1;
    }

    public List<JsonObject> subscribers() {
        return objects(array("subscribers"));
    }

    public JsonObject profile(JsonObject subscriber, String profileId) {
        return find(subscriber.getAsJsonArray("profiles"), "idProfile", profileId);
    }

    public JsonObject mainProfile(JsonObject subscriber) {
        return find(subscriber.getAsJsonArray("profiles"), "isDefault", "true");
    }

    /** The subscriber that has the device registered, or null. */
    public JsonObject subscriberOfDevice(String deviceUid) {
        for (JsonObject s : subscribers()) {
            if (find(s.getAsJsonArray("devices"), "deviceUid", deviceUid) != null) return s;
        }
        return null;
    }

    /**
     * A profile as the app reads it (its User model): the stored fields without the PINs and the
     * profile's own lists (hidden channels, categories, channel changes, reminders), plus the
     * subscriber's id, region and status, and the subscriber's auth PIN, which every profile's
     * settings show (My authorization PIN, and a new profile's PINs).
     */
    public JsonObject userJson(JsonObject profile, JsonObject subscriber) {
        JsonObject user = profile.deepCopy();
        for (String own : new String[]{"loginPin", "parentalPin", "hiddenChannels", "categories", "channelChanges", "reminders"}) {
            user.remove(own);
        }
        user.addProperty("id", subscriber.get("id").getAsString());
        user.addProperty("idRegion", subscriber.get("regionId").getAsInt());
        user.addProperty("status", subscriber.get("status").getAsString());
        user.addProperty("authPin", subscriber.get("authPin").getAsString());
        JsonObject avatar = find(array("avatars"), "avatarId", profile.get("idAvatar").getAsString());
        if (avatar != null) user.addProperty("avatarResourceLink", avatar.get("resourceLink").getAsString());
        return user;
    }
}
