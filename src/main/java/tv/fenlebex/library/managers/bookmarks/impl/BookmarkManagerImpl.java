/*
 * Turns bookmark operations into REST calls on the middleware: each public method reads the
 * current user, builds a URL from a configured template by filling in region id, profile id and,
 * where needed, content id and offset, and sends it through RestApiClient. Reads go through the
 * client's cached list call; setBookmark posts and deleteBookmark puts, each sending the device
 * model name and the bookmark type. After a write, BOOKMARK_ADDED (only on HTTP 201) or
 * BOOKMARK_DELETED is dispatched on the EventBus.
 */
package tv.fenlebex.library.managers.bookmarks.impl;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.List;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.bookmarks.BookmarkManager;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.list.impl.ContentList;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.impl.BookmarkAddedEvent;
import tv.fenlebex.library.managers.events.impl.BookmarkDeletedEvent;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class BookmarkManagerImpl implements BookmarkManager {

    private static BookmarkManager instance = null;

    private BookmarkManagerImpl() {
    }

    /**
     * Optional, since getInstance also creates the instance on first use.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new BookmarkManagerImpl();
        }
    }

    /**
     *
     * @return Instance of the Bookmark Manager
     */
    public static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManagerImpl();
        }

        return instance;
    }

    @Override
    public List<Bookmark> getBookmarks(ContentType contentType) throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        // RECORDING uses the recording template; every other content type uses the media template.
        String path = contentType == ContentType.RECORDING ? buildUrl(user, "local.RECORDING_BOOKMARKS_URL") : buildUrl(user, "local.MEDIA_BOOKMARKS_URL");
        return fetchBookmarks(path);
    }

    private List<Bookmark> fetchBookmarks(String path) throws RestApiException {
        RequestParams params = new RequestParams();
        // Asks the server for pages of 100 entries.
        params.add("page_size", 100);
        // getBody() is cast to a raw List so it can be returned as List<Bookmark>.
        return (List) RestApiClient.getInstance().getCachedList(new ContentList(), ContentList.class, path, params, true).getBody();
    }

    @Override
    public List<Bookmark> getBookmarksForContent(final String contentUid, ContentType contentType) throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        String path = contentType == ContentType.RECORDING ? buildUrlForContent(user, "local.RECORDING_BOOKMARK_URL", contentUid) : buildUrlForContent(
                user, "local.MEDIA_BOOKMARK_URL", contentUid);

        List<Bookmark> bookmarks = fetchBookmarks(path);

        // Keeps only bookmarks whose contentUid equals the requested id exactly, dropping any
        // other entries the content URL returns.
        return CollectionUtils.filter(bookmarks, new Predicate<Bookmark>() {
            @Override
            public boolean test(Bookmark b) {
                return b.getContentUid().equals(contentUid);
            }
        });
    }

    @Override
    public Bookmark setBookmark(String contentUid, ContentType contentType, int timecode, BookmarkType type) throws RestApiException, NoUserLoggedInException, InvalidParameterException {

        // Timecodes up to 5 are refused: 5 throws InvalidParameterException, 6 goes on to the
        // request.
        if (timecode <= 5) {
            Logger.info("BookmarkManager", String.format("Wont set bookmark since it's offset is too near to start... (offet = %d)", timecode));
            throw new InvalidParameterException(String.format("offset is too near to start... (offet = %d)", timecode));
        }

        // Uses the same template as deleteBookmark, so the path already holds the content id and
        // offset; the body carries only device and type.
        String path = buildDeleteUrl(UserManager.getInstance().getCurrentUser(), contentUid, contentType, timecode);

        RequestParams postParams = new RequestParams();
        postParams.add("device_uid", DeviceManager.getInstance().getModelName());
        postParams.add("bookmark_type", toBookmarkTypeParam(type));
        RestResponse bookmarkResp = RestApiClient.getInstance().post(path, postParams);

        // Only HTTP 201 Created counts as success; a null response or any other code, 200
        // included, ends in RestApiException.
        if (bookmarkResp != null && bookmarkResp.getCode() == HttpURLConnection.HTTP_CREATED) {
            // Built from the arguments rather than from the response, with created taken from the
            // local clock.
            Bookmark b = new Bookmark(type, contentUid, timecode, Clock.currentTimeMillis());
            EventBus.getInstance().dispatch(EventType.BOOKMARK_ADDED, new BookmarkAddedEvent(b));
            return b;
        } else {
            throw new RestApiException(new Exception("Returned bookmark null!"));
        }
    }

    private String toBookmarkTypeParam(BookmarkType type) {
        // SYSTEM maps to "AUTO" and every other type to "MANUAL", the same strings BookmarkType
        // declares for Gson.
        return type == BookmarkType.SYSTEM ? "AUTO" : "MANUAL";
    }

    @Override
    public void deleteBookmark(String contentUid, ContentType contentType, int timecode, BookmarkType type) throws RestApiException, NoUserLoggedInException, ContentNotFoundException {
        User user = UserManager.getInstance().getCurrentUser();
        // Widened to long to fill the {offset} placeholder and the deleted event.
        long offset = timecode;
        String path = buildDeleteUrl(user, contentUid, contentType, offset);

        RequestParams putParams = new RequestParams();
        putParams.add("device_uid", DeviceManager.getInstance().getModelName());
        putParams.add("bookmark_type", toBookmarkTypeParam(type));
        // The response is not checked; the deleted event below is dispatched whatever the server
        // answered, unless put throws.
        RestApiClient.getInstance().put(path, putParams);

        EventBus.getInstance().dispatch(EventType.BOOKMARK_DELETED, new BookmarkDeletedEvent(contentUid, offset));
    }

    private String buildUrl(User user, String key) {
        ConfigurationStore configStore = ConfigurationManager.getInstance();
        // Address and template come from configuration and are joined as is; String.replace swaps
        // every occurrence, e.g. "r/{regionId}/u/{userId}" with region 2 and profile 9 gives
        // "r/2/u/9".
        String path = configStore.get("local.MIDDLEWARE_ADDRESS", String.class) + configStore.get(key, String.class);

        path = path.replace("{regionId}", String.valueOf(user.getRegionId()));
        path = path.replace("{userId}", String.valueOf(user.getProfileId()));

        return path;
    }

    private static String buildUrlForContent(User user, String key, String contentMediaId) {
        ConfigurationStore configStore = ConfigurationManager.getInstance();
        String path = configStore.get("local.MIDDLEWARE_ADDRESS", String.class) + configStore.get(key, String.class);

        path = path.replace("{regionId}", String.valueOf(user.getRegionId()));
        path = path.replace("{userId}", String.valueOf(user.getProfileId()));
        // Both content placeholders get the same id, so one helper serves media and recording
        // templates, whichever placeholder they use.
        path = path.replace("{contentMediaId}", String.valueOf(contentMediaId));
        path = path.replace("{recordingId}", String.valueOf(contentMediaId));

        return path;
    }

    private static String buildDeleteUrl(User user, String id, ContentType contentType, long timecode) {
        // The content type picks both the template key and which id placeholder is filled; the
        // other placeholder, if present, is left as is.
        String urlKey = contentType == ContentType.RECORDING ? "local.RECORDING_BOOKMARK_DELETE_URL" : "local.MEDIA_BOOKMARK_DELETE_URL";
        String idReplaceKey = contentType == ContentType.RECORDING ? "{recordingId}" : "{contentMediaId}";

        ConfigurationStore configStore = ConfigurationManager.getInstance();
        String path = configStore.get("local.MIDDLEWARE_ADDRESS", String.class) + configStore.get(urlKey, String.class);

        path = path.replace("{regionId}", String.valueOf(user.getRegionId()));
        path = path.replace("{userId}", String.valueOf(user.getProfileId()));
        path = path.replace(idReplaceKey, id);
        // A timecode of 120 becomes "120" in the path.
        path = path.replace("{offset}", String.valueOf(timecode));

        return path;
    }
}
