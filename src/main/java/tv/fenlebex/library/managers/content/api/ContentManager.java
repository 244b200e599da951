package tv.fenlebex.library.managers.content.api;

import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.listener.ContentListener;
import tv.fenlebex.library.managers.media.api.model.MediaContentType;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Product;

/**
 * Interface that provides data to get the available actions for the different types of content
 *
 */
public interface ContentManager {

	/**
	 * Returns a list of possible actions depending on content
	 *
	 * @param contentId contentId of the media or recorded item
	 * @param contentListener
	 * @return
	 */
	List<ContentAction> getActions(final String contentId, final ContentListener contentListener);

	/**
	 * Returns a list of possible actions for the channel
	 *
	 * @param channelId
	 * @param channelStatus
	 * @param contentListener
	 * @return
	 */
	List<ContentAction> getChannelActions(final String channelId, final ContentMedia channelStatus, final ContentListener contentListener);

	/**
	 * Returns a list of possible actions depending on content
	 *
	 * @param product
	 * @param contentListener
	 * @return
	 * @throws ContentInfoNotFoundException
	 */
	List<ContentAction> getActionsForInfo(Product product, final ContentListener contentListener) throws ContentInfoNotFoundException;

	/**
	 * Checks if the content has been purchased
	 *
	 * @param contentId of the media or recorded item
	 * @param contentType of the item
	 * @throws ContentNotPurchasedException
	 */
	void checkPurchased(String contentId, MediaContentType contentType) throws ContentNotPurchasedException;

	/**
	 * Returns whether content management is available
	 *
	 * @return
	 */
	boolean isAvailable();

	/**
	 * Returns a list of possible actions on a media item
	 *
	 * @param mediaItemId
	 * @param contentListener
	 * @return
	 */
	List<ContentAction> getMediaActions(String mediaItemId, ContentListener contentListener);

	/**
	 * Checks if the content is parentaly locked
	 *
	 * @param contentId of the media of recorded item
	 * @param contentType of the media or recorded item
	 * @throws ContentParentalyLockedException
	 */
	void checkParentalLock(String contentId, MediaContentType contentType) throws ContentParentalyLockedException;

	/**
	 * Checks if the item is barred and the user can not play out the item
	 *
	 * @param contentId of the media or recorded item
	 * @param contentType of the media or recorded item
	 * @throws ProgramBarredException
	 */
	void checkProgramBarred(String contentId, MediaContentType contentType) throws ProgramBarredException;

	/**
	 * Checks whether the media or the recorded item is playable. If it is not playable the type of exception informs about the cause
	 *
	 * @param contentId of the media or recorded item
	 * @param contentType of the item
	 * @throws ProgramBarredException
	 * @throws ContentNotPurchasedException
	 * @throws ContentParentalyLockedException
	 * @throws PlayoutOnMobileNetworkException
	 */
	void checkPlaybackAllowed(String contentId, MediaContentType contentType) throws ContentParentalyLockedException, ContentNotPurchasedException, ProgramBarredException, 
			PlayoutOnMobileNetworkException;
}
