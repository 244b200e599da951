package tv.fenlebex.library.managers.content.api.channel.mosaic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Layout of a mosaic channel as read from the mosaic list: the grid size as "rows x columns"
 * (for example "2x3") and the channel id shown in each tile, row by row.
 */
public class MosaicConfig implements Serializable {

    @SerializedName("channelId") private String channelId;
    @SerializedName("matrix") private String matrix;
    @SerializedName("tileIds") private List<String> tileIds;

    public String getChannelId() {
        return channelId;
    }

    public String getMatrix() {
        return matrix;
    }

    public List<String> getTileIds() {
        return tileIds;
    }
}
