package tv.fenlebex.library.managers.content.api.channel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the top played channels statistics: the channel id, most played first.
 */
public class ChannelInfo implements Serializable {

    @SerializedName("id") private String id;

    public String getId() {
        return id;
    }
}
