/*
 * Gson model for a signed play url and its expiry time, both read by MediaResource.prepare.
 */
package tv.fenlebex.library.managers.media.api.model.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignedUrl implements Serializable {

    /**
     * This is a boxed Long, so a missing key gives null.
     */
    @SerializedName("expiresAt")
    private Long expiresAt;
    @SerializedName("url")
    private String url;

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getUrl() {
        return url;
    }

}
