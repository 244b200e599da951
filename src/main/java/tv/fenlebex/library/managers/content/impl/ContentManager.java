/*
 * Serves channels and channel categories for the logged-in user, and passes recording calls
 * through to RecordingManager. Every query starts from the current user and builds middleware
 * addresses from configuration keys with placeholders. getChannels(boolean) and getCategories()
 * are the two cached sources; the other lookups filter, sort or search their results. Edits to
 * categories change the cached ChannelCategory objects in place and then send them back to the
 * middleware. The channel and category being watched are kept in two fields that
 * checkChannelAccess sets and a login or logout clears. The singleton is created lazily and
 * registers for those events when it is created.
 */
package tv.fenlebex.library.managers.content.impl;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.CategoryNotFoundException;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.data.ChannelSummary;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.content.api.channel.mosaic.MosaicConfig;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingQuotas;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingDetails;
import tv.fenlebex.library.managers.content.lists.ChannelByIdMap;
import tv.fenlebex.library.managers.content.lists.ChannelInfoList;
import tv.fenlebex.library.managers.content.lists.ChannelMap;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.media.impl.MediaResourceManager;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.device.api.DeviceSession;
import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Channels and channel categories of the logged-in user, and the entry point to the user's
 * recordings. The channel list joins the region's channels with the user's channel-change records
 * and the mosaic layouts; the categories are the region's followed by the user's own. Both are
 * cached per region and profile for the max age of their responses. The channel being watched is
 * the one last let through checkChannelAccess, or else the one the user watched last.
 */
public class ContentManager implements ChannelManager, EventListener {

    private static final String TAG = "ContentManager";

    /**
     * Created on the first getInstance call; every static entry point goes through that call.
     */
    private static ContentManager instance;

    /**
     * Set by checkChannelAccess and cleared by onEvent. When null, getCurrentChannel falls back to
     * the last watched channel, and getPlaybackSession reports no channel.
     */
    private String currentChannelId;
    /**
     * When null, getAdjacentChannel steps through all visible channels, and getChannelLayout uses
     * the channel's group or else the default category. deleteCategory also clears it when the
     * deleted category is the current one.
     */
    private Long currentCategoryId;

    private ContentManager() {
        // Registering here means that login and logout events reach the manager only once it
        // exists; initialize creates it early for that reason.
        EventBus.getInstance().register(this, EventType.USER_LOGGED_IN, EventType.USER_LOGGED_OUT);
    }

    /**
     * Synchronized so that two threads cannot each create an instance and each register it with
     * the event bus.
     */
    public static synchronized ContentManager getInstance() {
        if (instance == null) {
            instance = new ContentManager();
        }
        return instance;
    }

    public static void initialize() {
        getInstance();
    }

    public static ChannelManager getChannelManager() {
        return getInstance();
    }

    /**
     * Another user starts without a channel being watched.
     */
    @Override
    public void onEvent(EventType type, Event event) {
        // Both registered event types are handled alike, without checking the type. The channel
        // and category caches need no clearing here, because their keys already include the region
        // and the profile.
        currentChannelId = null;
        currentCategoryId = null;
    }

    @Override
    public Channel getChannel(String id) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        // Looks the id up in the full list, hidden channels included, so a channel the user hid
        // can still be fetched by id.
        Channel channel = getChannels(true).get(id);
        if (channel == null) {
            throw new ChannelNotFoundException("Channel " + id + " not found");
        }
        return channel;
    }

    @Override
    public Channel getChannelByKey(String key) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException {
        // A key is looked up exactly like an id.
        return getChannel(key);
    }

    @Override
    public Channel getChannelByNumber(int channelNumber) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        // Searches only visible channels, in number order, so a hidden channel cannot be found by
        // number. When two channels share a number, which one wins depends on the iteration order
        // of the map, because the sort keeps equal elements in their input order.
        for (Channel channel : getVisibleChannels()) {
            // The null check has to come first: comparing an Integer with == against an int
            // unboxes it, and a null would throw.
            if (channel.getNumber() != null && channel.getNumber() == channelNumber) {
                return channel;
            }
        }
        throw new ChannelNotFoundException("No channel with number " + channelNumber);
    }

    @Override
    public Channel getChannelByName(String name) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException {
        for (Channel channel : getVisibleChannels()) {
            // Matching ignores case. Channels with no name are skipped, and a null name argument
            // never matches, so it ends in ChannelNotFoundException.
            if (channel.getName() != null && channel.getName().equalsIgnoreCase(name)) {
                return channel;
            }
        }
        throw new ChannelNotFoundException("No channel named " + name);
    }

    /**
     * Channels by id. Channels the user hid are left out unless showHidden is set.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Channel> getChannels(boolean showHidden) throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        // The key includes region and profile, for example region 12 and profile 3 give
        // "channels.12.3", so each profile has its own cached list.
        String cacheId = "channels." + user.getRegionId() + "." + user.getProfileId();
        // A hit returns the cached map itself. Callers asking for hidden channels receive that
        // same object, so changing it changes the cache.
        Map<String, Channel> channels = CacheManager.getInstance().get(CacheKey.DEFAULT, cacheId, Map.class);
        if (channels == null) {
            CacheResponse<Map<String, ChannelSummary>> summaries = RestApiClient.getInstance().getCachedList(
                    new ChannelMap(), ChannelMap.class, buildUrl(user, "local.CHANNELS_LIST_URL"), null, true);
            CacheResponse<Map<String, ChannelDetails>> details = RestApiClient.getInstance().getCachedList(
                    new ChannelByIdMap(), ChannelByIdMap.class, buildUrl(user, "local.USER_CHANNELS_LIST_URL"), null, true);
            // The mosaic list is fetched without the REST cache, and only when the channel map is
            // rebuilt.
            RestResponse mosaics = RestApiClient.getInstance().get(buildUrl(user, "local.MOSAIC_CHANNELS_LIST_URL"));
            List<MosaicConfig> mosaicConfigs = new Gson().fromJson(mosaics.getBody(), new TypeToken<List<MosaicConfig>>() { }.getType());
            // Mosaic layouts are attached to the summaries before the Channel objects are built,
            // so those channels see them. A layout whose channel id is not in the region list is
            // dropped.
            for (MosaicConfig mosaicConfig : mosaicConfigs) {
                ChannelSummary summary = summaries.getBody().get(mosaicConfig.getChannelId());
                if (summary != null) {
                    summary.setMosaicConfig(mosaicConfig);
                }
            }
            channels = MediaResourceManager.getInstance().mapChannels(summaries.getBody(), details.getBody());
            // The joined map expires with the shorter max age of its two cached sources. For
            // example, 300 and 60 give 60, so the map never outlives either source. The mosaic
            // response plays no part in the expiry.
            CacheManager.getInstance().putWithExpiry(CacheKey.DEFAULT, cacheId, channels,
                    Math.min(summaries.getMaxAge(), details.getMaxAge()));
        }
        if (showHidden) {
            return channels;
        }
        // Works on a copy so that removing hidden ids leaves the cached map whole. The hidden ids
        // are read on every call, so hiding a channel takes effect without rebuilding the cache.
        Map<String, Channel> visible = new HashMap<>(channels);
        visible.keySet().removeAll(UserManager.getInstance().getHiddenChannels(user.getProfileId()));
        return visible;
    }

    /**
     * Channels the user did not hide, by channel number.
     */
    @Override
    public List<Channel> getVisibleChannels() throws RestApiException, NoUserLoggedInException {
        List<Channel> channels = new ArrayList<>(getChannels(false).values());
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                // A missing number counts as Integer.MAX_VALUE, so channels without a number sort
                // last. For example, numbers 5, null and 2 sort as 2, 5, null.
                int left = lhs.getNumber() != null ? lhs.getNumber() : Integer.MAX_VALUE;
                int right = rhs.getNumber() != null ? rhs.getNumber() : Integer.MAX_VALUE;
                // Compares explicitly rather than subtracting, because a subtraction involving
                // MAX_VALUE could overflow and invert the order.
                return left < right ? -1 : (left == right ? 0 : 1);
            }
        });
        return channels;
    }

    /**
     * Channels of the category in the category's order, numbered by position from 1. Ids of
     * channels that are not available (or hidden, unless showHidden is set) are skipped.
     */
    @Override
    public List<Channel> getChannels(long categoryId, boolean showHidden) throws RestApiException, NoUserLoggedInException,
            CategoryNotFoundException {
        // Looks the category up first, so an unknown id throws before any channel list is loaded.
        ChannelCategory category = getChannelCategory(categoryId);
        Map<String, Channel> channels = getChannels(showHidden);
        List<Channel> result = new ArrayList<>();
        // A category that holds only sub-categories has no id list and yields an empty result.
        if (category.hasChannels()) {
            for (String channelId : category.getChannelIds()) {
                Channel channel = channels.get(channelId);
                if (channel != null) {
                    result.add(channel);
                    // Positions count only the channels kept. For example, ids [a, x, b] with x
                    // unavailable give a=1 and b=2. The position is written into the shared cached
                    // Channel, so it reflects whichever list was built last.
                    channel.setPosition(result.size());
                }
            }
        }
        return result;
    }

    @Override
    public List<Channel> getFavorites() throws NoUserLoggedInException, RestApiException {
        try {
            // Takes the first FAVORITES category in list order, and region categories come before
            // the user's. With none, the result is an empty list.
            List<ChannelCategory> favorites = getCategories(ChannelListType.FAVORITES);
            if (!favorites.isEmpty()) {
                return getChannels(favorites.get(0).getId(), false);
            }
        } catch (CategoryNotFoundException e) {
            Logger.warn(TAG, e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * The channels played most in the region, most played first.
     */
    @SuppressWarnings("unchecked")
    public List<Channel> getMostWatchedChannels() throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        // The server's order is kept. Ids that are unknown or hidden are skipped rather than
        // reported.
        List<ChannelInfo> topPlayed = (List<ChannelInfo>) RestApiClient.getInstance().getCached(
                ChannelInfoList.class, buildUrl(user, "local.TOP_PLAYED_CHANNELS_URL"), null).getBody();
        Map<String, Channel> channels = getChannels(false);
        List<Channel> result = new ArrayList<>();
        for (ChannelInfo info : topPlayed) {
            Channel channel = channels.get(info.getId());
            if (channel != null) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * The region's categories followed by the user's own.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ChannelCategory> getCategories() throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        String cacheId = "categories." + user.getRegionId() + "." + user.getProfileId();
        // A hit returns the cached list object, which deleteCategory and moveChannel change in
        // place.
        List<ChannelCategory> categories = CacheManager.getInstance().get(CacheKey.DEFAULT, cacheId, List.class);
        if (categories == null) {
            RestResponse regionCategories = RestApiClient.getInstance().get(buildUrl(user, "local.CATEGORIES_LIST_URL"));
            RestResponse userCategories = RestApiClient.getInstance().get(buildUrl(user, "local.USER_CATEGORIES_LIST_URL"));
            categories = new ArrayList<>();
            // Region categories go first, so lookups that take the first match of a type prefer a
            // region category over a user one.
            categories.addAll(parseCategories(regionCategories));
            categories.addAll(parseCategories(userCategories));
            // Same rule as the channel map: the list expires with the shorter max age of its two
            // responses.
            CacheManager.getInstance().putWithExpiry(CacheKey.DEFAULT, cacheId, categories,
                    Math.min(regionCategories.getMaxAge(), userCategories.getMaxAge()));
        }
        return categories;
    }

    /**
     * Categories directly under the given one (top-level ones for null). Categories the user made
     * invisible are left out unless showHidden is set.
     */
    @Override
    public List<ChannelCategory> getCategories(Long categoryId, boolean showHidden) throws RestApiException, NoUserLoggedInException,
            CategoryNotFoundException {
        List<ChannelCategory> categories = new ArrayList<>();
        // Visibility is checked only on the direct children returned for the given parent.
        for (ChannelCategory category : getCategoriesById(categoryId)) {
            if (showHidden || category.isVisible()) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * All categories directly under the given one (top-level ones for null).
     */
    @Override
    public List<ChannelCategory> getCategoriesById(Long categoryId) throws RestApiException, NoUserLoggedInException,
            CategoryNotFoundException {
        // Checks that the parent exists, so an unknown id throws CategoryNotFoundException instead
        // of giving an empty list.
        if (categoryId != null) {
            getChannelCategory(categoryId);
        }
        List<ChannelCategory> categories = new ArrayList<>();
        for (ChannelCategory category : getCategories()) {
            // A null argument selects categories without a parent. Otherwise Long.equals compares
            // the parent ids by value, not by reference.
            if (categoryId == null ? category.getParentId() == null : categoryId.equals(category.getParentId())) {
                categories.add(category);
            }
        }
        return categories;
    }

    @Override
    public List<ChannelCategory> getCategories(ChannelListType type) throws NoUserLoggedInException, RestApiException {
        List<ChannelCategory> categories = new ArrayList<>();
        for (ChannelCategory category : getCategories()) {
            // Enum constants are compared by identity.
            if (category.getType() == type) {
                categories.add(category);
            }
        }
        return categories;
    }

    @Override
    public ChannelCategory getChannelCategory(long categoryId) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException {
        for (ChannelCategory category : getCategories()) {
            // Both ids are primitive longs here, so the comparison is by value.
            if (category.getId() == categoryId) {
                return category;
            }
        }
        throw new CategoryNotFoundException("Category " + categoryId + " not found");
    }

    /**
     * The category holding all channels, or else the first visible one.
     */
    @Override
    public ChannelCategory getDefaultCategory() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        // A category of type ALL wins even if it is invisible. Failing that, the first visible
        // top-level category in list order is used.
        List<ChannelCategory> all = getCategories(ChannelListType.ALL);
        if (!all.isEmpty()) {
            return all.get(0);
        }
        List<ChannelCategory> visible = getCategories(null, false);
        if (visible.isEmpty()) {
            throw new CategoryNotFoundException("No visible category");
        }
        return visible.get(0);
    }

    @Override
    public Channel getDefaultChannel() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException {
        try {
            // Returns the first non-hidden channel in the default category's order. A missing
            // default category is logged and ends in the same ChannelNotFoundException as an empty
            // one.
            List<Channel> channels = getChannels(getDefaultCategory().getId(), false);
            if (!channels.isEmpty()) {
                return channels.get(0);
            }
        } catch (CategoryNotFoundException e) {
            Logger.warn(TAG, e.getMessage());
        }
        throw new ChannelNotFoundException("No channel in the default category");
    }

    /**
     * Saves the category's channel list as it is now (for example after channels were added,
     * removed or reordered).
     */
    public void saveChannelCategory(long categoryId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        ChannelCategory category = getChannelCategory(categoryId);
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("name", category.getName());
        // Sends the whole id list in its current order, joined by commas; for example a, b and c
        // give "a,b,c". This is how a reordering reaches the server. The cached category already
        // holds the change, so it is not reloaded.
        params.add("channel_ids", TextUtils.join(",", category.getChannelIds()));
        RestApiClient.getInstance().put(buildCategoryUrl(user, categoryId), params);
    }

    @Override
    public void deleteCategory(long categoryId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        ChannelCategory category = getChannelCategory(categoryId);
        User user = UserManager.getInstance().getCurrentUser();
        // The server delete comes first. If it throws, the cached list still holds the category.
        RestApiClient.getInstance().delete(buildCategoryUrl(user, categoryId));
        // Removes the category from the cached list object that getCategories returns, so later
        // lookups no longer see it without a refetch.
        getCategories().remove(category);
        // The Long is unboxed and compared with the primitive id.
        if (currentCategoryId != null && currentCategoryId == categoryId) {
            currentCategoryId = null;
        }
    }

    /**
     * Puts the channel into the given category and takes it out of the user's other categories.
     */
    @Override
    public void moveChannel(String channelId, Long toCategory) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException,
            ChannelNotFoundException {
        // Makes sure the channel exists, hidden ones included, before any category is changed.
        getChannel(channelId);
        ChannelCategory target = getChannelCategory(toCategory);
        for (ChannelCategory category : getCategories()) {
            // Only other categories that are deletable and hold a channel list lose the channel,
            // so non-deletable categories keep it. Each changed category is sent with its own PUT,
            // one at a time.
            if (category != target && category.isDeletable() && category.hasChannels() && category.getChannelIds().contains(channelId)) {
                category.removeChannel(channelId);
                saveChannelCategory(category.getId());
            }
        }
        // addChannel skips a channel that is already there, but the target is saved in either
        // case.
        target.addChannel(channelId);
        saveChannelCategory(target.getId());
    }

    /**
     * Stores the user's own name and logo for the channel.
     */
    @Override
    public void updateChannel(String channelKey, String name, String imageUrl) throws NoUserLoggedInException, RestApiException {
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("name", name);
        params.add("image_url", imageUrl);
        RestApiClient.getInstance().put(buildChannelChangeUrl(user, channelKey), params);
        // Drops the cached channel map after the PUT, so the next getChannels call rebuilds it
        // with the new name and logo.
        CacheManager.getInstance().remove(CacheKey.DEFAULT, "channels." + user.getRegionId() + "." + user.getProfileId());
    }

    /**
     * Throws when the channel cannot be played, or is not in the given category. Otherwise the
     * channel becomes the one being watched and the change is reported to the middleware.
     */
    public void checkChannelAccess(String channelId, Long categoryId) throws RestApiException, NoUserLoggedInException,
            ChannelNotFoundException, CategoryNotFoundException {
        // Passes for hidden channels as well, since getChannel looks in the full list.
        getChannel(channelId);
        if (categoryId != null) {
            ChannelCategory category = getChannelCategory(categoryId);
            // A category without a channel list, that is one holding only sub-categories, rejects
            // every channel.
            if (!category.hasChannels() || !category.getChannelIds().contains(channelId)) {
                throw new ChannelNotFoundException("Channel " + channelId + " is not in category " + categoryId);
            }
        }
        // Both fields are set before the change is posted, so they stay set even when the POST
        // throws.
        currentChannelId = channelId;
        currentCategoryId = categoryId;
        User user = UserManager.getInstance().getCurrentUser();
        RestApiClient.getInstance().post(buildChannelChangeUrl(user, channelId));
    }

    /**
     * The live playback of the channel being watched: no position and no duration.
     */
    public DeviceSession getPlaybackSession() {
        // Reads only the field: with no channel chosen, the session carries a null id and does not
        // fall back to the last watched channel.
        return new DeviceSession(currentChannelId, ContentType.CHANNEL, null, null);
    }

    @Override
    public Channel getCurrentChannel() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        if (currentChannelId != null) {
            return getChannel(currentChannelId);
        }
        // The fallback does not set currentChannelId, so each call without a checked channel looks
        // up the last change again.
        return getLastWatchedChannel().getChannel();
    }

    public ChannelResult getLastWatchedChannel() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        return findLastWatchedChannel(false);
    }

    public ChannelResult getLastWatchedRadioChannel() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        return findLastWatchedChannel(true);
    }

    /**
     * The channel after the given one in the category being watched (or in all visible channels),
     * wrapping around at the end.
     */
    public Channel getNextChannel(String channelId) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        return getAdjacentChannel(channelId, 1);
    }

    public Channel getPreviousChannel(String channelId) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException {
        // A step of -1 walks backwards, with the same wrap-around as getNextChannel.
        return getAdjacentChannel(channelId, -1);
    }

    /**
     * The user's record for the channel: languages and last position.
     */
    @Override
    public ChannelDetails getChannelDetails(String channelId) throws NoUserLoggedInException, RestApiException, ChannelNotFoundException {
        // The channel is checked first, so an unknown id throws before the request. The cast
        // relies on the body being a ChannelDetails.
        getChannel(channelId);
        User user = UserManager.getInstance().getCurrentUser();
        return (ChannelDetails) RestApiClient.getInstance().getCachedOnly(ChannelDetails.class, buildChannelChangeUrl(user, channelId), null).getBody();
    }

    /**
     * Stores the audio and subtitle languages chosen on the channel; a null language is left as it
     * was.
     */
    public void updateLanguagePreferences(String channelId, String audioLanguage, String subtitleLanguage) throws RestApiException,
            NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("audio_language", audioLanguage);
        params.add("subtitle_language", subtitleLanguage);
        // The cached channel map is not evicted here, so the channel records joined into it keep
        // their earlier languages until the cache expires.
        RestApiClient.getInstance().put(buildChannelChangeUrl(user, channelId), params);
    }

    /**
     * The category being watched with the channel being watched.
     */
    @Override
    public ChannelResult getChannelLayout() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException,
            CategoryNotFoundException {
        Channel channel = getCurrentChannel();
        ChannelCategory category;
        // Priority: the category chosen in checkChannelAccess, then the channel's own group, then
        // the default category. For example, with no current category and a group id of 7,
        // category 7 is used, and an unknown 7 throws.
        if (currentCategoryId != null) {
            category = getChannelCategory(currentCategoryId);
        } else if (channel.getGroupId() != null) {
            category = getChannelCategory(channel.getGroupId());
        } else {
            category = getDefaultCategory();
        }
        return new ChannelResult(channel, category, null);
    }

    @Override
    public ChannelResult getStandardLayout() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException,
            CategoryNotFoundException {
        // Throws CategoryNotFoundException when no STANDARD category exists, and
        // ChannelNotFoundException when there is no current channel.
        return new ChannelResult(getCurrentChannel(), getFirstCategory(ChannelListType.STANDARD), null);
    }

    /**
     * Without a channel being watched the result holds no channel.
     */
    @Override
    public ChannelResult getMosaicLayout() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {
        Channel channel = null;
        try {
            // Only a missing channel is tolerated here; a missing MOSAIC category still throws.
            channel = getCurrentChannel();
        } catch (ChannelNotFoundException e) {
            Logger.warn(TAG, e.getMessage());
        }
        return new ChannelResult(channel, getFirstCategory(ChannelListType.MOSAIC), null);
    }

    @Override
    public ChannelResult getFavoritesLayout() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException,
            CategoryNotFoundException {
        return new ChannelResult(getCurrentChannel(), getFirstCategory(ChannelListType.FAVORITES), null);
    }

    /**
     * These recording methods only delegate, so the result and exceptions come from
     * RecordingManager.
     */
    public List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException {
        return RecordingManager.getInstance().getRecordings();
    }

    public RecordingItem getRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {
        return RecordingManager.getInstance().getRecording(recordingId);
    }

    public List<SeriesRecordingDetails> getSeriesRecordings() throws RestApiException, NoUserLoggedInException {
        return RecordingManager.getInstance().getSeriesRecordings();
    }

    public SeriesRecordingDetails getSeriesRecording(String seriesId, String channelId) throws RestApiException,
            NoUserLoggedInException, ContentNotFoundException {
        return RecordingManager.getInstance().getSeriesRecording(seriesId, channelId);
    }

    public RecordingQuotas getQuotas() throws RestApiException, NoUserLoggedInException {
        return RecordingManager.getInstance().getQuotas();
    }

    /**
     * The most recently changed-to channel (only radio channels when radio is set), with its
     * category and the position to resume at. Without any such change the first channel is
     * returned, live.
     */
    @SuppressWarnings("unchecked")
    private ChannelResult findLastWatchedChannel(boolean radio) throws RestApiException, NoUserLoggedInException,
            ChannelNotFoundException {
        User user = UserManager.getInstance().getCurrentUser();
        // Reads the same user channel list that getChannels joins in, through the REST cache.
        Map<String, ChannelDetails> changes = (Map<String, ChannelDetails>) RestApiClient.getInstance().getCachedList(
                new ChannelByIdMap(), ChannelByIdMap.class, buildUrl(user, "local.USER_CHANNELS_LIST_URL"), null, true).getBody();
        Map<String, Channel> channels = getChannels(false);
        Channel lastChannel = null;
        ChannelDetails lastChange = null;
        for (ChannelDetails change : changes.values()) {
            // The channel map is keyed by string, so the Long id is converted; for example 42L
            // becomes "42".
            Channel channel = channels.get(String.valueOf(change.getId()));
            // Skips hidden or unknown channels, changes without a time, and non-audio channels
            // when radio is set. Because the comparison is strict, the first of two equal change
            // times in map order is kept.
            if (channel != null && change.getChangeTime() != null && (!radio || channel.getMediaType() == ChannelMediaType.AUDIO)
                    && (lastChange == null || change.getChangeTime() > lastChange.getChangeTime())) {
                lastChannel = channel;
                lastChange = change;
            }
        }
        if (lastChannel == null) {
            if (!radio) {
                // With no change record, lastChange stays null, so the result carries a null
                // position, meaning live.
                lastChannel = getDefaultChannel();
            } else {
                // The radio fallback is the lowest-numbered visible audio channel.
                for (Channel channel : getVisibleChannels()) {
                    if (channel.getMediaType() == ChannelMediaType.AUDIO) {
                        lastChannel = channel;
                        break;
                    }
                }
                if (lastChannel == null) {
                    throw new ChannelNotFoundException("No radio channel");
                }
            }
        }
        ChannelCategory category = null;
        try {
            // A missing category is only logged, so the result may carry a null category.
            category = lastChannel.getGroupId() != null ? getChannelCategory(lastChannel.getGroupId()) : getDefaultCategory();
        } catch (CategoryNotFoundException e) {
            Logger.warn(TAG, e.getMessage());
        }
        return new ChannelResult(lastChannel, category, lastChange != null ? lastChange.getPosition() : null);
    }

    private Channel getAdjacentChannel(String channelId, int step) throws RestApiException, NoUserLoggedInException,
            ChannelNotFoundException {
        List<Channel> channels = null;
        // The list of the category being watched is used when one is set. An unknown category or
        // an empty list falls back to all visible channels.
        if (currentCategoryId != null) {
            try {
                // This call also renumbers the positions of the returned channels.
                channels = getChannels(currentCategoryId, false);
            } catch (CategoryNotFoundException e) {
                Logger.warn(TAG, e.getMessage());
            }
        }
        if (channels == null || channels.isEmpty()) {
            channels = getVisibleChannels();
        }
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId().equals(channelId)) {
                // Adding the size keeps the index non-negative, because Java's % keeps the sign of
                // the left operand. For example, with 5 channels, i=0 and step -1 give
                // (0-1+5)%5=4, the last channel, and i=4 and step 1 give (4+1+5)%5=0, the first.
                return channels.get((i + step + channels.size()) % channels.size());
            }
        }
        // Reached when the channel is hidden or not in the list being stepped through.
        throw new ChannelNotFoundException("Channel " + channelId + " is not in the list being watched");
    }

    private ChannelCategory getFirstCategory(ChannelListType type) throws RestApiException, NoUserLoggedInException,
            CategoryNotFoundException {
        List<ChannelCategory> categories = getCategories(type);
        // The first category of the type is taken in list order, so a region category comes before
        // a user one.
        if (categories.isEmpty()) {
            throw new CategoryNotFoundException("No category of type " + type);
        }
        return categories.get(0);
    }

    private List<ChannelCategory> parseCategories(RestResponse response) {
        // The body is parsed as a JSON array of categories.
        return new Gson().fromJson(response.getBody(), new TypeToken<List<ChannelCategory>>() { }.getType());
    }

    private String buildUrl(User user, String key) {
        ConfigurationStore config = ConfigurationManager.getInstance();
        // The middleware base address from configuration is joined with the path stored under the
        // given key.
        String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get(key, String.class);
        // String.replace replaces every occurrence. The {userId} placeholder is filled with the
        // profile id, matching the profile part of the cache keys.
        return address.replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()));
    }

    private String buildChannelChangeUrl(User user, String channelId) {
        // The channel id goes into the {channelId} placeholder as given.
        return buildUrl(user, "local.USER_CHANNEL_CHANGE_URL").replace("{channelId}", channelId);
    }

    private String buildCategoryUrl(User user, long categoryId) {
        // The category id is converted to its decimal text for the {channelCategoryId}
        // placeholder.
        return buildUrl(user, "local.SAVE_USER_CHANNEL_URL").replace("{channelCategoryId}", String.valueOf(categoryId));
    }
}
