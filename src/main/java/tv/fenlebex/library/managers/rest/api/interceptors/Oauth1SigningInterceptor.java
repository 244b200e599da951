/*
 * Signs each outgoing OkHttp request with OAuth 1.0a HMAC-SHA1 and adds the result as an
 * Authorization header. The Builder requires the consumer key and secret and the access token and
 * secret. signRequest collects three sets of parameters into one map sorted by name: the oauth_*
 * values, the query parameters and any body key=value pairs. From that map and the method and URL
 * it builds the signature base string. The request is then signed with the joined secrets.
 * intercept signs each request right before passing it down the chain.
 */
package tv.fenlebex.library.managers.rest.api.interceptors;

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
import okio.Buffer;
import okio.ByteString;

/**
 * Signs OAuth 1.0a requests of an authorized device with the access token, in an Authorization
 * header, using HMAC-SHA1. Unlike Oauth1OOBSigningInterceptor it sends oauth_token and no
 * oauth_callback, and it also signs requests without a body (GET).
 */
public final class Oauth1SigningInterceptor implements Interceptor {

    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String OAUTH_NONCE = "oauth_nonce";
    private static final String OAUTH_SIGNATURE = "oauth_signature";
    private static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String OAUTH_SIGNATURE_METHOD_VALUE = "HMAC-SHA1";
    private static final String OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_VERSION = "oauth_version";
    private static final String OAUTH_VERSION_VALUE = "1.0";

    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessSecret;
    /**
     * Source of the nonce bytes. The Builder always supplies a SecureRandom.
     */
    private final Random random;

    private Oauth1SigningInterceptor(String consumerKey, String consumerSecret, String accessToken,
                                     String accessSecret, Random random) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessSecret = accessSecret;
        this.random = random;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    /**
     * The signature base string is the method, the escaped URL without its query, and every query
     * and form body parameter plus the oauth_* parameters, sorted by name.
     */
    public Request signRequest(Request request) throws IOException {
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        // The 32 random bytes give 44 base64 characters. Removing non-word characters drops '+',
        // '/' and '=', so the nonce holds only letters and digits.
        String oauthNonce = ByteString.of(nonce).base64().replaceAll("\\W", "");
        // The timestamp is in whole seconds. For example, 1500000000999 ms becomes "1500000000".
        String oauthTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // The key and token are escaped once here, and the header carries these escaped forms. The
        // base string escapes them a second time.
        String oauthConsumerKey = UrlEscaper.escape(consumerKey);
        String oauthToken = UrlEscaper.escape(accessToken);

        // The TreeMap orders entries by String natural order, as the base string needs. A later
        // parameter with the same name replaces an earlier one, so only one value per name is
        // signed.
        SortedMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put(OAUTH_CONSUMER_KEY, oauthConsumerKey);
        parameters.put(OAUTH_NONCE, oauthNonce);
        parameters.put(OAUTH_TIMESTAMP, oauthTimestamp);
        parameters.put(OAUTH_SIGNATURE_METHOD, OAUTH_SIGNATURE_METHOD_VALUE);
        parameters.put(OAUTH_TOKEN, oauthToken);
        parameters.put(OAUTH_VERSION, OAUTH_VERSION_VALUE);

        HttpUrl requestUrl = request.url();
        for (int i = 0, s = requestUrl.querySize(); i < s; i++) {
            // HttpUrl hands back decoded names and values, so they are escaped again here.
            parameters.put(UrlEscaper.escape(requestUrl.queryParameterName(i)),
                    UrlEscaper.escape(requestUrl.queryParameterValue(i)));
        }

        // Form body pairs are added as written (already form-encoded), as in the OOB variant.
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            Buffer body = new Buffer();
            requestBody.writeTo(body);
            while (!body.exhausted()) {
                // Each pass reads one "key=value" pair up to the next '&'. For example, "a=1&b=2"
                // yields a→1 and b→2. Any body text without '=' throws IllegalStateException.
                long keyEnd = body.indexOf((byte) '=');
                if (keyEnd == -1) throw new IllegalStateException("Key with no value: " + body.readUtf8());
                String key = body.readUtf8(keyEnd);
                body.skip(1); // Equals.

                long valueEnd = body.indexOf((byte) '&');
                String value = valueEnd == -1 ? body.readUtf8() : body.readUtf8(valueEnd);
                if (valueEnd != -1) body.skip(1); // Ampersand.

                parameters.put(key, value);
            }
        }

        Buffer base = new Buffer();
        base.writeUtf8(request.method());
        base.writeByte('&');
        base.writeUtf8(UrlEscaper.escape(request.url().newBuilder().query(null).build().toString()));
        base.writeByte('&');

        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The separators are escaped too ('&' becomes %26 and '=' becomes %3D), so the whole
            // parameter list forms a single escaped component of the base string.
            if (!first) base.writeUtf8(UrlEscaper.escape("&"));
            first = false;

            base.writeUtf8(UrlEscaper.escape(entry.getKey()));
            base.writeUtf8(UrlEscaper.escape("="));
            base.writeUtf8(UrlEscaper.escape(entry.getValue()));
        }

        // The signing key joins the consumer secret and the access token secret.
        String key = UrlEscaper.escape(consumerSecret) + '&' + UrlEscaper.escape(accessSecret);

        // The escaped key contains only ASCII characters, so the platform default charset of
        // getBytes gives the same bytes.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Both checked exceptions are rethrown unchecked, so intercept only declares
            // IOException.
            throw new IllegalStateException(e);
        }
        // readByteArray consumes the base buffer, so the base string is used once.
        String signature = ByteString.of(mac.doFinal(base.readByteArray())).base64();

        // The signature is escaped because base64 can contain '+', '/' and '='. The key and token
        // were already escaped above.
        String authorization = "OAuth "
                + OAUTH_CONSUMER_KEY + "=\"" + oauthConsumerKey + "\", "
                + OAUTH_NONCE + "=\"" + oauthNonce + "\", "
                + OAUTH_SIGNATURE + "=\"" + UrlEscaper.escape(signature) + "\", "
                + OAUTH_SIGNATURE_METHOD + "=\"" + OAUTH_SIGNATURE_METHOD_VALUE + "\", "
                + OAUTH_TIMESTAMP + "=\"" + oauthTimestamp + "\", "
                + OAUTH_TOKEN + "=\"" + oauthToken + "\", "
                + OAUTH_VERSION + "=\"" + OAUTH_VERSION_VALUE + "\"";

        // addHeader appends to the request's headers. It does not replace an Authorization header
        // that is already there.
        return request.newBuilder()
                .addHeader("Authorization", authorization)
                .build();
    }

    /**
     * Collects the four credentials. build() refuses to proceed until all of them are set.
     */
    public static final class Builder {
        private String consumerKey;
        private String consumerSecret;
        private String accessToken;
        private String accessSecret;
        private Random random = new SecureRandom();

        public Builder consumerKey(String consumerKey) {
            this.consumerKey = consumerKey;
            return this;
        }

        public Builder consumerSecret(String consumerSecret) {
            this.consumerSecret = consumerSecret;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder accessSecret(String accessSecret) {
            this.accessSecret = accessSecret;
            return this;
        }

        public Oauth1SigningInterceptor build() {
            // The checks run in field order, so only the first missing value is reported.
            if (consumerKey == null) throw new IllegalStateException("consumerKey not set");
            if (consumerSecret == null) throw new IllegalStateException("consumerSecret not set");
            if (accessToken == null) throw new IllegalStateException("accessToken not set");
            if (accessSecret == null) throw new IllegalStateException("accessSecret not set");
            return new Oauth1SigningInterceptor(consumerKey, consumerSecret, accessToken, accessSecret, random);
        }
    }
}
