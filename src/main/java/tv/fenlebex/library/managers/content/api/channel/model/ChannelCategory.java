package tv.fenlebex.library.managers.content.api.channel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelListType;

/**
 * A channel category (channel list) as read by Gson. A category either holds channels, listed by
 * id in their order, or only sub-categories, which name it as their parent; the latter has no
 * channel id list in the JSON.
 */
public class ChannelCategory implements Serializable {

    @SerializedName("id") private long id;
    @SerializedName("name") private String name;
    @SerializedName("type") private ChannelListType type;
    @SerializedName("parentId") private Long parentId;
    @SerializedName("channelIds") private List<String> channelIds;
    @SerializedName("visible") private boolean visible;
    @SerializedName("deletable") private boolean deletable;
    @SerializedName("reorderable") private boolean reorderable;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ChannelListType getType() {
        return type;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isSubCategory() {
        return parentId != null;
    }

    public boolean hasChannels() {
        return channelIds != null;
    }

    public List<String> getChannelIds() {
        return channelIds;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isReorderable() {
        return reorderable;
    }

    /**
     * A channel already in the category is not added twice.
     */
    public void addChannel(String channelId) {
        if (!channelIds.contains(channelId)) {
            channelIds.add(channelId);
        }
    }

    public void removeChannel(String channelId) {
        channelIds.remove(channelId);
    }

    /**
     * Moves the channel to the given index of the list; a channel not in the category is left out.
     */
    public void moveChannel(String channelId, int position) {
        if (channelIds.remove(channelId)) {
            channelIds.add(position, channelId);
        }
    }
}
