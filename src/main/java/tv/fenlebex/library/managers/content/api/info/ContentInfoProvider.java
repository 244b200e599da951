package tv.fenlebex.library.managers.content.api.info;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Interface describing a content info provider.
 */
public interface ContentInfoProvider {

	/**
	 * Returns all the media items for the given content info id
	 *
	 * @param programId
	 * @return
	 * @throws RestApiException
	 * @throws tv.fenlebex.library.managers.user.api.NoUserLoggedInException
	 * @throws ContentNotFoundException
	 */
	List<MediaResource> getMediaItems(String programId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;

	/**
	 * Returns media items together with their list of purchase options for the given content info
	 *
	 * @param contentInfo
	 * @return map between the media items of the content and the list of product options to be paid for the item
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ContentInfoNotFoundException
	 * @throws RuntimeException if we couldn't get store information about a media item
	 */
	Map<PurchasableMedia, List<Product>> getMediaItemsByInfo(Product contentInfo) throws RestApiException, NoUserLoggedInException, RuntimeException, ContentInfoNotFoundException;

	/**
	 * Returns all the recorded items for the given content info id
	 *
	 * @param programId
	 * @return
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ContentNotFoundException
	 */
	List<MediaResource> getRecordedMedia(String programId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException;

	/**
	 * Returns media items together with their list of purchase options for the given content info
	 *
	 * @param contentInfo
	 * @return map between the recorded items of the content and the list of product options to be paid for the item
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ContentInfoNotFoundException
	 * @throws RuntimeException if we couldn't get store information about a recorded item
	 */
	Map<PurchasableMedia, List<Product>> getRecordedMediaByInfo(Product contentInfo) throws RestApiException, NoUserLoggedInException, ContentInfoNotFoundException;

	/**
	 * Returns all items together with subscriptions for the given content info id
	 *
	 * @param contentInfo
	 * @return map between the items of the content info and the list of subscriptions available for the items
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ContentInfoNotFoundException
	 * @throws RuntimeException if we couldn't get store (subscription) information about an item
	 */
	Map<PurchasableMedia, List<SubscriptionProduct>> getPurchaseMap(Product contentInfo) throws RestApiException, NoUserLoggedInException, ContentInfoNotFoundException;

	/**
	 * Returns PurchasableMedia object that wraps media api MediaItem and ContentProduct information from purchase api
	 *
	 * @param mediaId of ContentMedia
	 * @return PurchasableMedia object with relevant information to display on UI
	 * @throws RestApiException
	 * @throws NoUserLoggedInException
	 * @throws ContentNotFoundException
	 * @throws ContentInfoNotFoundException
	 */
	PurchasableMedia getMediaById(String mediaId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException, ContentInfoNotFoundException;
}
