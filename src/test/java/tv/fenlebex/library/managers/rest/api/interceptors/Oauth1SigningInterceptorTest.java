/*
 * Checks UrlEscaper against fixed expected encodings. It then signs a GET and a POST built from
 * RequestParams, and recomputes the OAuth 1.0 HMAC-SHA1 signature from scratch. The check parses
 * the Authorization header, rebuilds the signature base string from the oauth, query and form
 * parameters, signs it with the consumer and access secrets, and compares the Base64 result. The
 * secrets and token contain '&', '+' and '/', so a missing encoding step in the key or header
 * would change the signature.
 */
package tv.fenlebex.library.managers.rest.api.interceptors;

import static org.junit.Assert.assertEquals;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.fenlebex.library.managers.rest.api.RequestParams;

/** Every middleware call after login is signed here; the server refuses a wrong signature. */
@RunWith(RobolectricTestRunner.class)
public class Oauth1SigningInterceptorTest {

    private final Oauth1SigningInterceptor signer = new Oauth1SigningInterceptor.Builder()
            .consumerKey("dev key").consumerSecret("c&secret").accessToken("tok/1").accessSecret("s+cret").build();

    @Test
    public void escaperKeepsOnlyUnreservedCharactersAndEncodesUtf8Bytes() {
        assertEquals("AZaz09-._~", UrlEscaper.escape("AZaz09-._~"));
        // Every reserved character is escaped, including '*', which URLEncoder leaves raw, and
        // space becomes %20 rather than '+'.
        assertEquals("%20%21%2A%27%28%29%3B%3A%40%26%3D%2B%24%2C%2F%3F%23%5B%5D%25", UrlEscaper.escape(" !*'();:@&=+$,/?#[]%"));
        // é is U+00E9, which is C3 A9 in UTF-8; € is U+20AC, which is E2 82 AC.
        assertEquals("%C3%A9%E2%82%AC", UrlEscaper.escape("\u00e9\u20ac"));
    }

    @Test
    public void requestsBuiltFromParamsCarryAnRfc5849HmacSha1Signature() throws Exception {
        // As RestApiClient builds them: query string for GET, form body for POST
        RequestParams query = new RequestParams();
        query.add("q", "J\u00f6rg & co ~*");
        query.add("from", 1700000000000L);
        // A null value is left out of the query string, which is why only two parameters are
        // counted below.
        query.add("dropped", (String) null);
        HttpUrl url = HttpUrl.parse("https://mw.example:8443/restapi/rest/5/search" + query.toQueryString());
        assertEquals(2, url.querySize());
        assertEquals("J\u00f6rg & co ~*", url.queryParameter("q"));
        assertSignatureValid(new Request.Builder().url(url).get().build());

        RequestParams form = new RequestParams();
        form.add("pin", "12 34");
        form.add("name", "J\u00f6rg & co");
        // The POST reuses the query URL, so its signature must cover both the query parameters and
        // the form fields.
        assertSignatureValid(new Request.Builder().url(url).post(form.toRequestBody()).build());
    }

    private void assertSignatureValid(Request request) throws Exception {
        String header = signer.signRequest(request).header("Authorization");
        Map<String, String> oauth = new TreeMap<>();
        // Captures each key="value" pair of the header, then percent-decodes the values, so they
        // are re-encoded below exactly as the base string needs.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        assertEquals("tok/1", oauth.get("oauth_token"));
        // The signature itself is not part of the base string it signs.
        String signature = oauth.remove("oauth_signature");

        // RFC 5849 3.4.1: decoded oauth, query and form parameters, each encoded, sorted, joined
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) pairs.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        HttpUrl url = request.url();
        for (int i = 0; i < url.querySize(); i++) pairs.add(enc(url.queryParameterName(i)) + "=" + enc(url.queryParameterValue(i)));
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            for (int i = 0; i < form.size(); i++) pairs.add(enc(form.name(i)) + "=" + enc(form.value(i)));
        }
        // Sorts the encoded "name=value" strings in natural order.
        pairs.sort(null);
        // With the query removed, the URL part is
        // https%3A%2F%2Fmw.example%3A8443%2Frestapi%2Frest%2F5%2Fsearch; the non-default port 8443
        // stays in it.
        String base = request.method() + "&" + enc(url.newBuilder().query(null).build().toString()) + "&" + enc(String.join("&", pairs));

        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded consumer secret, then '&', then the encoded access secret:
        // "c%26secret&s%2Bcret".
        mac.init(new SecretKeySpec((enc("c&secret") + "&" + enc("s+cret")).getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), signature);
    }

    /** RFC 3986 percent-encoding, written apart from UrlEscaper. */
    private static String enc(String s) throws Exception {
        // URLEncoder does form encoding: space becomes '+', '*' stays raw and '~' becomes %7E. A
        // literal '+' is already %2B at this point, so the first replace only affects spaces.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
