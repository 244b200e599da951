// Stand-in for the operator's middleware server (see MiddlewareServer): one request, its
// parameters, its OAuth 1 check and the caller it names.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Call {

    public final String method;
    public final String path;
    /** Path placeholders of the matched template, decoded. */
    public final Map<String, String> vars = new HashMap<>();
    /** Query and form parameters, decoded; a form value wins over a query value. */
    public final Map<String, String> params = new LinkedHashMap<>();
    public final StubData data;
    /** Set for signed routes: the subscriber of the access token, and the profile that {userId} names. */
    public JsonObject subscriber;
    public JsonObject profile;

    private final HttpExchange exchange;
    private final String query;
    private final String form;
    private final List<String[]> signedParams = new ArrayList<>();

    Call(HttpExchange exchange, String form, StubData data) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = exchange.getRequestURI().getRawQuery();
        this.form = form;
        this.data = data;
        read(query, false);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) read(form, true);
    }

    private void read(String text, boolean isForm) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), isForm);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), isForm);
            params.put(name, value);
            signedParams.add(new String[]{name, value});
        }
    }

    static String decode(String text, boolean plusIsSpace) {
        return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** RFC 3986 percent-encoding as OAuth 1 uses it. */
    static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (Character.isLetterOrDigit(c) && c < 128 || "-._~".indexOf(c) >= 0) out.append(c);
            else out.append('%').append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    public String var(String name) {
        return vars.get(name);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    public long longParam(String name, long fallback) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** "http://host:port" as the caller addressed this server. */
    public String origin() {
        return "http://" + header("Host");
    }

    /** The parameters of the OAuth Authorization header, decoded; empty without one. */
    public Map<String, String> oauth() {
        Map<String, String> result = new HashMap<>();
        String header = header("Authorization");
        if (header == null || !header.startsWith("OAuth ")) return result;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) result.put(m.group(1), decode(m.group(2), false));
        return result;
    }

    /**
     * Checks the HMAC-SHA1 signature of RFC 5849 section 3.4: the base string is the method, the
     * URL without query and every oauth_*, query and form parameter, encoded and sorted.
     */
    public boolean signatureValid(String consumerSecret, String tokenSecret) throws Exception {
        Map<String, String> oauth = oauth();
        String signature = oauth.remove("oauth_signature");
        if (signature == null) return false;
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("realm")) pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        for (String[] p : signedParams) pairs.add(encode(p[0]) + "=" + encode(p[1]));
        pairs.sort(null);
        String base = method + "&" + encode(origin() + path) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    /**
     * For signed routes: the access token must be one this server issued, to the same consumer
     * (device), with a valid signature; {regionId} must be the subscriber's region and {userId}
     * one of its profiles (or the subscriber's own id, which stands for its main profile).
     * Returns the refusal, or null when the call may go on.
     */
    Reply authenticate() throws Exception {
        Map<String, String> oauth = oauth();
        StubData.Token token = data.accessTokens.get(oauth.get("oauth_token"));
        if (token == null || !token.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            return Reply.error(401, 401, "Access token not valid");
        }
        if (!signatureValid("", token.secret)) {
            return Reply.error(401, 401, "Signature invalid");
        }
        subscriber = token.subscriber;
        if (vars.containsKey("regionId") && !vars.get("regionId").equals(subscriber.get("regionId").getAsString())) {
            return Reply.error(404, 404, "Unknown region " + vars.get("regionId"));
        }
        if (vars.containsKey("userId")) {
            String userId = vars.get("userId");
            profile = userId.equals(subscriber.get("id").getAsString()) ? data.mainProfile(subscriber) : data.profile(subscriber, userId);
            if (profile == null) return Reply.error(403, 403, "Profile " + userId + " is not one of the subscriber's");
        }
        return null;
    }

    /**
     * One page of items as the app reads lists: {"list": [...], "nextPageLink": ...}. Asked with
     * page_size (all when absent) and page (from 1); the next page's link repeats the query with
     * the following page number, and is null on the last page.
     */
    public Reply page(List<? extends JsonElement> items) {
        int size = (int) longParam("page_size", Math.max(1, items.size()));
        int page = (int) longParam("page", 1);
        int from = Math.min(items.size(), (page - 1) * size);
        int to = Math.min(items.size(), from + size);
        JsonArray list = new JsonArray();
        for (JsonElement item : items.subList(from, to)) list.add(item);
        JsonObject body = new JsonObject();
        body.add("list", list);
        String next = null;
        if (to < items.size()) {
            StringBuilder link = new StringBuilder(path).append('?');
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (!p.getKey().equals("page")) link.append(encode(p.getKey())).append('=').append(encode(p.getValue())).append('&');
            }
            next = link.append("page=").append(page + 1).toString();
        }
        body.addProperty("nextPageLink", next);
        return Reply.json(body);
    }
}
