/*
 * Holds one store category as Gson reads it from JSON, with each JSON key mapped onto a field by
 * @SerializedName, or as built through the all-fields constructor. CategoryTreeBuilder links
 * categories into a tree by matching parentId against id. It then uses isLeaf, getTag and
 * getPurchaseGroupIds to decide which nodes stay.
 */
package tv.fenlebex.library.managers.store.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.store.api.model.ContentType;

public class Category implements Serializable {

    @SerializedName("isSystem")
    private boolean system = false;
    @SerializedName("ageRating")
    private int ageRating = 0;
    @SerializedName("id")
    private String id;
    @SerializedName("parentId")
    private String parentId;
    @SerializedName("title")
    private String title;
    @SerializedName("type")
    private ContentType type;
    @SerializedName("isLeaf")
    private boolean leaf;
    @SerializedName("purchaseGroupsIds")
    private ArrayList<String> purchaseGroupIds;
    @SerializedName("tag")
    private String tag;
    @SerializedName("poster")
    String poster;

    /**
     * Stores each argument as given, with no null checks or copying, so the purchaseGroupIds list
     * is kept by reference and later changes to it show through getPurchaseGroupIds.
     */
    public Category(String id, String parentId, String title, ContentType type, boolean system, int ageRating, boolean leaf, ArrayList<String> purchaseGroupIds, String tag, String poster) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.type = type;
        this.system = system;
        this.ageRating = ageRating;
        this.leaf = leaf;
        this.purchaseGroupIds = purchaseGroupIds;
        this.tag = tag;
        this.poster = poster;
    }

    public boolean isSystem() {
        return system;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public String getId() {
        return id;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * CategoryTreeBuilder.buildTree iterates this list directly for every leaf category, so leaves
     * are expected to carry a non-null list.
     */
    public ArrayList<String> getPurchaseGroupIds() {
        return purchaseGroupIds;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public ContentType getType() {
        return type;
    }
}
