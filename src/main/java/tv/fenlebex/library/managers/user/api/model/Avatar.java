/*
 * Gson-mapped, Serializable avatar with an id, a name and a resource link, which can draw itself
 * into an ImageView through the shared ImageCache.
 */
package tv.fenlebex.library.managers.user.api.model;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

public class Avatar implements Serializable {
    @SerializedName("avatarId")
    private long avatarId;

    @SerializedName("name")
    private String name;

    @SerializedName("resourceLink")
    private String resourceLink;

    public long getAvatarId() {
        return avatarId;
    }

    public String getName() {
        return name;
    }

    public String getResourceLink() {
        return resourceLink;
    }

    /**
     * Returns resourceLink unchanged, exactly as getResourceLink does, while User.getAvatarUrl
     * passes its link through StreamUtils.toImageUrl.
     */
    public String getImageUrl() {
        return resourceLink;
    }

    /**
     * Hands the raw link to ImageCache with the AVATAR constant, the same call User.loadAvatar
     * makes.
     */
    public void loadAvatar(ImageView imageView, final ImageCallback callback) {
        ImageCache.getInstance().display(getImageUrl(), ImageConstants.AVATAR, imageView, callback);
    }
}
