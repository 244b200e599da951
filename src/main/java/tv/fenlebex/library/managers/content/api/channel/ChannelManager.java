package tv.fenlebex.library.managers.content.api.channel;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.CategoryNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Interface describing a channel provider.
 *
 */
public interface ChannelManager {

	/**
	 * Returns all the channel categories
	 *
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 */
	List<ChannelCategory> getCategories() throws RestApiException, NoUserLoggedInException;

	/**
	 * Returns all the channels of the given category
	 *
	 * @param categoryId
	 * @param showHidden include hidden channels if true
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws CategoryNotFoundException
	 */
	List<Channel> getChannels(long categoryId, boolean showHidden) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Returns the categories for the given id
	 *
	 * @param categoryId
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws CategoryNotFoundException
	 */
	List<ChannelCategory> getCategoriesById(Long categoryId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Returns the categories form the given tab
	 *
	 * @param categoryId
	 * @param showHidden
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws CategoryNotFoundException
	 */
	List<ChannelCategory> getCategories(Long categoryId, boolean showHidden) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Returns all the categories of the given type
	 *
	 * @param type
	 * @return
	 * @throws NoUserLoggedInException
	 * @throws RestApiException
	 * @throws CategoryNotFoundException
	 */
	List<ChannelCategory> getCategories(ChannelListType type) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException;

	/**
	 * Returns a channel map with the channel id as key and the channel details as value
	 *
	 * @param showHidden
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 */
	Map<String, Channel> getChannels(boolean showHidden) throws RestApiException, NoUserLoggedInException;

	/**
	 * Returns the channel by the channel number
	 *
	 * @param channelNumber
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ChannelNotFoundException
	 */
	Channel getChannelByNumber(int channelNumber) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException;

	/**
	 * Returns the channel by the given id
	 *
	 * @param id
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ChannelNotFoundException
	 */
	Channel getChannel(String id) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException;

	/**
	 * Returns the category by the given id
	 *
	 * @param category
	 * @return
	 * @throws NoUserLoggedInException
	 * @throws RestApiException
	 * @throws CategoryNotFoundException
	 */
	ChannelCategory getChannelCategory(long category) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException;

	/**
	 * Moves the channel to the given category
	 *
	 * @param channelId
	 * @param toCategory
	 * @throws NoUserLoggedInException
	 * @throws RestApiException
	 * @throws CategoryNotFoundException
	 * @throws tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException
	 */
	void moveChannel(String channelId, Long toCategory) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException, ChannelNotFoundException;

	/**
	 * Updates the channel details
	 *
	 * @param channelKey
	 * @param name
	 * @param imageUrl
	 * @throws NoUserLoggedInException
	 * @throws RestApiException
	 */
	void updateChannel(String channelKey, String name, String imageUrl) throws NoUserLoggedInException, RestApiException;

	/**
	 * Returns a list of all favorite channels
	 * @return
	 * @throws NoUserLoggedInException
	 * @throws RestApiException
	 */
	List<Channel> getFavorites() throws NoUserLoggedInException, RestApiException;

	/**
	 * Returns the channel by the given name
	 *
	 * @param name
	 * @return
	 * @throws tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws CategoryNotFoundException
	 */
	Channel getChannelByName(String name) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Deletes the category by the given id
	 *
	 * @param categoryId
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws CategoryNotFoundException
	 */
	void deleteCategory(long categoryId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Returns a list of all visible channels
	 *
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 */
	List<Channel> getVisibleChannels() throws RestApiException, NoUserLoggedInException;

	/**
	 * Returns the channel by the key
	 *
	 * @param key
	 * @return
	 * @throws ChannelNotFoundException
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws CategoryNotFoundException
	 */
	Channel getChannelByKey(String key) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Returns the channel that is currently playing
	 *
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ChannelNotFoundException
	 */
	Channel getCurrentChannel() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException;

	/**
	 * Returns the user's own record for the channel: languages and last position
	 *
	 * @param channelId
	 * @return
	 * @throws NoUserLoggedInException
	 * @throws RestApiException
	 * @throws ChannelNotFoundException
	 */
	ChannelDetails getChannelDetails(String channelId) throws NoUserLoggedInException, RestApiException, ChannelNotFoundException;

	/**
	 * Return the first channel in the first visible category
	 *
	 * @return
	 * @throws ChannelNotFoundException
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 */
	Channel getDefaultChannel() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException;

	/**
	 * Declares CategoryNotFoundException, so callers must handle the case where no default
	 * category can be resolved.
	 */
	ChannelCategory getDefaultCategory() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * Can fail on a missing channel as well as a missing category, so callers handle both.
	 */
	ChannelResult getChannelLayout() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException, CategoryNotFoundException;

	/**
	 * Declares the same failures as getChannelLayout, so callers can share one handler for the
	 * two.
	 */
	ChannelResult getStandardLayout() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException, CategoryNotFoundException;

	/**
	 * This is the only layout method that does not declare ChannelNotFoundException. A caller
	 * written for it must add that handler before switching to another layout method.
	 */
	ChannelResult getMosaicLayout() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

	/**
	 * The favorites layout can fail on a missing channel or category, just like the standard
	 * layout.
	 */
	ChannelResult getFavoritesLayout() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException;
}
