/*
 * Serves a list of Bookmark items, and its cacheable form is simply the current list held by
 * DefaultNextList. Building from a JSON array is refused with MethodNotSupportedException, and no
 * images are offered.
 */
package tv.fenlebex.library.managers.list.impl;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class ContentList extends DefaultNextList<Bookmark, Object> {
    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getCacheList();
    }

    /**
     * Both cache accessors come down to getList, so callers must handle NoUserLoggedInException.
     */
    public List<Bookmark> getCacheList() throws NoUserLoggedInException {
        return getList();
    }

    @Override
    public void createFromJsonArray(String jsonArraySource) throws MethodNotSupportedException {
        throw new MethodNotSupportedException("Method is not supported.");
    }

    @Override
    public List<Image> getImages() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

}
