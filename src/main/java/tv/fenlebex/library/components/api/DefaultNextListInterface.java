package tv.fenlebex.library.components.api;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;

/**
 * Type is the element type. Other is the form getCacheObject returns, so each paged list picks its
 * own cache type.
 */
public interface DefaultNextListInterface<Type, Other> extends DefaultListInterface<Type> {
    /**
     * Gets the next page link. If null then there are no more results to be fetched.
     * @return The link for the next page.
     */
    String getNextPageLink();

    void createFromJsonArray(String json) throws MethodNotSupportedException;

    Other getCacheObject() throws Exception;

    List<Image> getImages();
}
