package tv.fenlebex.library.managers.content.api;

import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.listener.ContentListener;
import tv.fenlebex.library.managers.media.api.model.ContentType;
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
	 * Returns a list of possible actions on a recording
	 *
	 * @param recordingId id of the recorded item
	 * @param contentListener
	 * @return
	 */
	List<ContentAction> getRecordingActions(final String recordingId, final ContentListener contentListener);

	/**
	 * Returns a list of possible actions for one item of a multi-item product
	 *
	 * @param productId
	 * @param price content media of the item
	 * @param contentListener
	 * @return
	 */
	List<ContentAction> getProductItemActions(final String productId, final ContentMedia price, final ContentListener contentListener);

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
	void checkPurchased(String contentId, ContentType contentType) throws ContentNotPurchasedException;

	/**
	 * Returns whether content management is available
	 *
	 * @return
	 */
	boolean isAvailable();

	/**
	 * Returns a list of possible actions on a program
	 *
	 * @param programId
	 * @param contentListener
	 * @return
	 */
	List<ContentAction> getProgramActions(String programId, ContentListener contentListener);

	/**
	 * Checks if the content is parentaly locked
	 *
	 * @param contentId of the media of recorded item
	 * @param contentType of the media or recorded item
	 * @throws ContentParentalyLockedException
	 */
	void checkParentalLock(String contentId, ContentType contentType) throws ContentParentalyLockedException;

	/**
	 * Checks if the item is barred and the user can not play out the item
	 *
	 * @param contentId of the media or recorded item
	 * @param contentType of the media or recorded item
	 * @throws ProgramBarredException
	 */
	void checkProgramBarred(String contentId, ContentType contentType) throws ProgramBarredException;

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
	void checkPlaybackAllowed(String contentId, ContentType contentType) throws ContentParentalyLockedException, ContentNotPurchasedException, ProgramBarredException, 
			PlayoutOnMobileNetworkException;
}
