package tv.fenlebex.library.managers.bookmarks;

import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 *
 * Bookmark manager
 *
 */
public interface BookmarkManager {
    /**
     *
     * @param contentType
     *            Content type
     * @return List of all the bookmarks
     * @throws RestApiException
     *             If an error occurred when fetching bookmarks
     * @throws NoUserLoggedInException
     *             Thrown if no user is logged in currently
     */
    List<Bookmark> getBookmarks(ContentType contentType) throws RestApiException, NoUserLoggedInException;

    /**
     *
     * @param contentUid
     *            Content id
     * @param contentType
     *            Content type
     * @return List of bookmarks of given content type for chosen content
     * @throws RestApiException
     *             If an error occurred when fetching bookmarks
     * @throws NoUserLoggedInException
     *             Thrown if no user is logged in currently
     */
    List<Bookmark> getBookmarksForContent(String contentUid, ContentType contentType) throws RestApiException, NoUserLoggedInException;

    /**
     *
     * @param contentUid
     *            Media guid or recording id
     * @param contentType
     *            Content type
     * @param timecode
     *            Time code
     * @param type
     *            Type of bookmark
     *
     * @return Created bookmark
     *
     * @throws RestApiException
     *             If an error occurred when setting bookmark
     * @throws NoUserLoggedInException
     *             Thrown if no user is logged in currently
     */
    Bookmark setBookmark(String contentUid, ContentType contentType, int timecode, BookmarkType type) throws RestApiException, NoUserLoggedInException;

    /**
     *
     * @param contentUid
     *            Media guid or recording id
     * @param contentType
     *            Content type
     * @param timecode
     *            Time code
     * @param type
     *            Type of bookmark
     *
     * @throws RestApiException
     *             If an error occurred when deleting bookmark
     * @throws NoUserLoggedInException
     *             Thrown if no user is logged in currently
     */
    void deleteBookmark(String contentUid, ContentType contentType, int timecode, BookmarkType type) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;
}
