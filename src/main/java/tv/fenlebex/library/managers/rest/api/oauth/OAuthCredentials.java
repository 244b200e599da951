package tv.fenlebex.library.managers.rest.api.oauth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The Class OAuthCredentials.
 * <p/>
 * Utility class to store and propagate the consumer credentials and the
 * tokens obtained after successful identification.
 */
public class OAuthCredentials implements Serializable {

    @SerializedName("consumerKey")
    private String consumerKey;

    @SerializedName("consumerSecret")
    private String consumerSecret;

    @SerializedName("token")
    private String token;

    @SerializedName("tokenSecret")
    private String tokenSecret;


    public OAuthCredentials(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        // Token and secret start empty until parseResponse or setToken fills them.
        this.token = "";
        this.tokenSecret = "";
    }

    /**
     * Parses a token=value&token_secret=value response and saves the two
     * values for signing future requests.
     *
     * @param response raw HTTP response
     */
    public void parseResponse(String response) {
        // Only position matters, not names. "oauth_token=abc&oauth_token_secret=xyz" gives token
        // "abc" and secret "xyz". Fewer than two pairs, or a pair without '=', throws
        // ArrayIndexOutOfBoundsException. A value holding '=' keeps only the part up to its next
        // '='.
        String[] r = response.split("&");

        this.token = r[0].split("=")[1];
        this.tokenSecret = r[1].split("=")[1];
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
