package tv.fenlebex.library.managers.advertising.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.advertising.api.block.AdBlock;

/**
 * Ad blocks list response.
 */
public class AdBlocksResponse implements Serializable {

    /**
     * Filled from the JSON key list; stays null when absent, which loadBlocks treats as no blocks.
     */
    @SerializedName("list")
    private ArrayList<AdBlock> blocks;

    /**
     * Gets ad blocks.
     *
     * @return the ad blocks
     */
    public ArrayList<AdBlock> getBlocks() {
        return blocks;
    }
}
