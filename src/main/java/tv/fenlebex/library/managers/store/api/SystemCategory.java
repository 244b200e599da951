/*
 * Fixed client-side categories, each with a negative string id and a label key for its localized
 * title. The getters mirror those of Category but return constants. Every entry is a system,
 * on-demand leaf with age rating 0, no tag, no parent and no purchase groups.
 */
package tv.fenlebex.library.managers.store.api;

import java.util.ArrayList;

import tv.fenlebex.library.core.labels.LabelKey;
import tv.fenlebex.library.managers.store.api.model.ContentType;

public enum SystemCategory {

    /**
     * Ids run from "-1" to "-6" in declaration order.
     */
    MY_VODS("-1", LabelKey.BEETV_VOD_SYSTEM_CATEGORY_MY_MOVIES),
    MOVIE_SYSTEM_RECOMMENDATIONS("-2", LabelKey.BEETV_VOD_SYSTEM_CATEGORY_RECOMMENDED),
    TOP_RATED("-3", LabelKey.BEETV_VOD_SYSTEM_CATEGORY_TOP_RATED),
    MOST_WATCHED("-4", LabelKey.BEETV_VOD_SYSTEM_CATEGORY_MOST_WATCHED),
    MOST_PURCHASED("-5", LabelKey.BEETV_VOD_SYSTEM_CATEGORY_MOST_PURCHASED),
    FAVORITES("-6", LabelKey.BEETV_VOD_SYSTEM_CATEGORY_FAVORITES);

    private String id;
    private LabelKey localizationKey;

    SystemCategory(String id, LabelKey localizationKey) {
        this.id = id;
        this.localizationKey = localizationKey;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return null;
    }

    public LabelKey getLocalizationKey() {
        return localizationKey;
    }

    public ContentType getType() {
        return ContentType.ON_DEMAND;
    }

    public boolean isSystem() {
        return true;
    }

    public int getAgeRating() {
        return 0;
    }

    public boolean isLeaf() {
        return true;
    }

    public String getParentId() {
        return null;
    }

    public ArrayList<String> getPurchaseGroupIds() {
        return null;
    }

}
