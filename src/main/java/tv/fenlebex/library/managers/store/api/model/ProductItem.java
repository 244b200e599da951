package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @summary Carries information about the items for a specific product
 */
public class ProductItem implements Serializable {
  /**
   * One content entry of a product, identified by its id and content type.
   */
  @SerializedName("id")
  private String id;

  @SerializedName("type")
  private ContentType type;

  public String getId() {
    return id;
  }

  public ContentType getType() {
    return type;
  }
}
