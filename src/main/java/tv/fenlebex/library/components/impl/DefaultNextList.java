package tv.fenlebex.library.components.impl;

import java.util.List;

import tv.fenlebex.library.components.api.DefaultNextListInterface;
import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * getCacheObject here narrows the interface's "throws Exception" to NoUserLoggedInException.
 * Callers typed against this class need to handle only that exception.
 */
public abstract class DefaultNextList<Type, Other> extends DefaultList<Type> implements DefaultNextListInterface<Type, Other> {
    /**
     * If not null then there is more items on the next page.
     */
    private String nextPageLink = null;

    /**
     * Gets the next page link. If null then there are no more results to be fetched.
     * @return The link for the next page.
     */
    public String getNextPageLink() {
        return nextPageLink;
    }

    @Override
    public abstract void createFromJsonArray(String json) throws MethodNotSupportedException;

    public abstract Other getCacheObject() throws NoUserLoggedInException;

    public abstract List<Image> getImages();
}
