/*
 * Two stream kinds, each with the string that Gson maps it to.
 */
package tv.fenlebex.library.managers.messaging.model;

import com.google.gson.annotations.SerializedName;

public enum StreamType {

    @SerializedName("poll")
    POLL,
    @SerializedName("nginxstream")
    NGINX_STREAM
}
