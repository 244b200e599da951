/*
 * Adds an OAuth 1.0a Authorization header, signed with HMAC-SHA1 and using the out-of-band "oob"
 * callback, to each request passing through an OkHttp chain. intercept hands every request to
 * signRequest, which gathers the oauth_* values, the URL query pairs and the form body pairs into
 * one key-sorted map, builds the signature base string from method, query-less URL and those
 * pairs, and signs it with the consumer and access secrets. Instances come only from the nested
 * Builder, which requires the consumer key, consumer secret and access secret before build. Each
 * call creates a fresh nonce, timestamp and map.
 */
package tv.fenlebex.library.managers.rest.api.interceptors;

import okio.Buffer;
import okio.ByteString;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs OAuth 1.0a requests with Authorization header using the HMAC-SHA1 signing algorithm.
 */
public final class Oauth1OOBSigningInterceptor implements Interceptor {

    private static final String USER_AGENT = "User-Agent";
    private static final String OAUTH_CALLBACK = "oauth_callback";
    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String OAUTH_NONCE = "oauth_nonce";
    private static final String OAUTH_SIGNATURE = "oauth_signature";
    private static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String OAUTH_SIGNATURE_METHOD_VALUE = "HMAC-SHA1";
    private static final String OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String OAUTH_VERSION = "oauth_version";
    private static final String OAUTH_VERSION_VALUE = "1.0";

    private final String consumerKey;
    private final String consumerSecret;
    private final Random random;
    private final String accessSecret;

    private Oauth1OOBSigningInterceptor(String consumerKey, String consumerSecret,
                                        Random random, String accessSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.random = random;
        this.accessSecret = accessSecret;
    }

    /**
     * The signed copy, not the original, is passed on, so later interceptors and the network see
     * the header.
     */
    @Override public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request signedRequest = signRequest(originalRequest);
        return chain.proceed(signedRequest);
    }

    public Request signRequest(Request request) throws IOException {
        // The nonce is 32 random bytes in base64 with every non-word character such as +, / and =
        // removed, leaving only letters, digits and underscores.
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        String oauthNonce = ByteString.of(nonce).base64().replaceAll("\\W", "");
        // Timestamp is whole seconds; 5,500 ms since the epoch gives "5".
        String oauthTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // The consumer key is escaped once and that same value goes into both the base string and
        // the header.
        String oauthConsumerKey = UrlEscaper.escape(consumerKey);

        // A TreeMap keeps parameters sorted by key, which sets their order in the base string; a
        // later put with the same key replaces the earlier value, so a query or body pair named
        // like an oauth_* key overrides it.
        SortedMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put(OAUTH_CONSUMER_KEY, oauthConsumerKey);
        parameters.put(OAUTH_NONCE, oauthNonce);
        parameters.put(OAUTH_TIMESTAMP, oauthTimestamp);
        parameters.put(OAUTH_SIGNATURE_METHOD, OAUTH_SIGNATURE_METHOD_VALUE);
        parameters.put(OAUTH_VERSION, OAUTH_VERSION_VALUE);
        parameters.put(OAUTH_CALLBACK, "oob");

        HttpUrl requestUrl = request.url();
        // HttpUrl returns decoded query names and values, so they are escaped here; for ?b=2&a=1
        // the sorted order becomes a=1 then b=2.
        for (int i = 0, s = requestUrl.querySize(); i < s; i++) {
            parameters.put(UrlEscaper.escape(requestUrl.queryParameterName(i)),
                    UrlEscaper.escape(requestUrl.queryParameterValue(i)));
        }

        // The body is copied into a buffer and read as key=value pairs joined by &, and keys and
        // values are stored exactly as they appear, without another escape.
        RequestBody requestBody = request.body();
        Buffer body = new Buffer();
        requestBody.writeTo(body);

        while (!body.exhausted()) {
            long keyEnd = body.indexOf((byte) '=');
            // A pair with no '=' stops signing with IllegalStateException.
            if (keyEnd == -1) throw new IllegalStateException("Key with no value: " + body.readUtf8());
            String key = body.readUtf8(keyEnd);
            body.skip(1); // Equals.

            long valueEnd = body.indexOf((byte) '&');
            // The last pair has no trailing '&', so the rest of the buffer is taken as its value.
            String value = valueEnd == -1 ? body.readUtf8() : body.readUtf8(valueEnd);
            if (valueEnd != -1) body.skip(1); // Ampersand.

            parameters.put(key, value);
        }

        // The base string is the method, '&', the escaped URL with its query removed, '&', then
        // the sorted pairs.
        Buffer base = new Buffer();
        base.writeUtf8(request.method());
        base.writeByte('&');
        base.writeUtf8(UrlEscaper.escape(request.url().newBuilder().query(null).build().toString()));
        base.writeByte('&');

        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Separators between and inside pairs go through the same escaping as the keys and
            // values.
            if (!first) base.writeUtf8(UrlEscaper.escape("&"));
            first = false;

            base.writeUtf8(UrlEscaper.escape(entry.getKey()));
            base.writeUtf8(UrlEscaper.escape("="));
            base.writeUtf8(UrlEscaper.escape(entry.getValue()));
        }

        // Build the signing key with the consumer secret and access secret.
        String key = UrlEscaper.escape(consumerSecret) + '&' + UrlEscaper.escape(accessSecret);

        // Build the signature using HMAC-SHA1.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac;
        // A missing algorithm or rejected key is rethrown unchecked as IllegalStateException,
        // since intercept may only throw IOException.
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
        // readByteArray drains the base buffer into the MAC; the signature stays plain base64 here
        // and is escaped only when placed in the header.
        String signature = ByteString.of(mac.doFinal(base.readByteArray())).base64();

        // Set the OAuth 1.0a Authorization header.
        String authorization = "OAuth " + (
                OAUTH_CONSUMER_KEY + "=\"" + oauthConsumerKey + "\", "
                + OAUTH_NONCE + "=\"" + oauthNonce + "\", "
                + OAUTH_SIGNATURE + "=\"" + UrlEscaper.escape(signature) + "\", "
                + OAUTH_SIGNATURE_METHOD + "=\"" + OAUTH_SIGNATURE_METHOD_VALUE + "\", "
                + OAUTH_TIMESTAMP + "=\"" + oauthTimestamp + "\", "
                + OAUTH_VERSION + "=\"" + OAUTH_VERSION_VALUE + "\", "
                + OAUTH_CALLBACK + "=\"" + "oob" + "\"");

        // addHeader appends, so a request that already has an Authorization header ends up with
        // two.
        return request.newBuilder()
                .addHeader("Authorization", authorization)
                .build();
    }

    /**
     * Collects settings for the interceptor; random starts as SecureRandom, so only the three
     * string values must be supplied.
     */
    public static final class Builder {
        private String consumerKey;
        private String consumerSecret;
        private String accessSecret;
        private Random random = new SecureRandom();

        /**
         * Required. Identifies the application making a request to the service.
         */
        public Builder consumerKey(String consumerKey) {
            if (consumerKey == null) throw new NullPointerException("consumerKey = null");
            this.consumerKey = consumerKey;
            return this;
        }

        /**
         * Required. Used to generate the signature for identifying the application making the
         * request.
         */
        public Builder consumerSecret(String consumerSecret) {
            if (consumerSecret == null) {
                throw new NullPointerException("consumerSecret = null");
            }
            this.consumerSecret = consumerSecret;
            return this;
        }

        /**
         * Optional. Source of the nonce bytes. Default is {@link SecureRandom}.
         */
        public Builder random(Random random) {
            if (random == null) throw new NullPointerException("random == null");
            this.random = random;
            return this;
        }

        /**
         * Required. Used to generate the signature for identifying the user making the request.
         */
        public Builder accessSecret(String accessSecret) {
            if (accessSecret == null) throw new NullPointerException("accessSecret == null");
            this.accessSecret = accessSecret;
            return this;
        }

        /**
         * Each setter already refuses null, so these checks catch only values that were never set.
         */
        public Oauth1OOBSigningInterceptor build() {
            if (consumerKey == null) throw new IllegalStateException("consumerKey not set");
            if (consumerSecret == null) throw new IllegalStateException("consumerSecret not set");
            if (accessSecret == null) throw new IllegalStateException("accessSecret not set");
            return new Oauth1OOBSigningInterceptor(consumerKey, consumerSecret, random, accessSecret);
        }
    }
}
