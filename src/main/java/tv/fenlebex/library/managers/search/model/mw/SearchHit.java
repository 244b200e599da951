package tv.fenlebex.library.managers.search.model.mw;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.search.model.HitType;
import tv.fenlebex.library.managers.store.api.ContentInfo;

/**
 * Search hit model.
 */
public class SearchHit implements Serializable {

    /**
     * Only Gson fills these fields, and there are no setters. The type decides which field the
     * search provider reads: movie hits use contentInfo, program hits use program, and other types
     * are dropped.
     */
    @SerializedName("type")
    private HitType type;

    @SerializedName("program")
    private Program program;

    @SerializedName("contentInfo")
    private ContentInfo contentInfo;

    /**
     * Constructs new object instance.
     */
    public SearchHit() {
        // Default empty constructor.
    }

    /**
     * Returns type of hit search.
     *
     * @return the type of hit search.
     */
    public HitType getType() {
        return type;
    }

    /**
     * Returns program found in a search.
     *
     * @return the program found in a search.
     */
    public Program getProgram() {
        return program;
    }

    /**
     * Returns video content found in a search.
     *
     * @return the video content found in a search.
     */
    public ContentInfo getContentInfo() {
        return contentInfo;
    }

}
