/*
 * Works out which user actions (play, purchase, record, share, fling, favorite, reminders and so
 * on) to offer for a store product, a product item, a recording or an EPG program, and runs the
 * checks that must pass before playback starts. It is a lazily created singleton with no state of
 * its own: every decision reads other singletons such as the configuration, device, store, query,
 * category, recording, license and parental-control services. Each action builder fills a fresh
 * list in a fixed order, logs most errors and keeps what it has collected, then hands the list to
 * the optional listener and logs it. checkPlaybackAllowed runs purchase, parental, barred and
 * mobile-network checks in turn, and the first failing check throws.
 */
package tv.fenlebex.library.managers.content.impl;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentManager;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.lists.EpgSource;
import tv.fenlebex.library.managers.content.listener.ContentListener;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.license.api.LicenseService;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.model.DeviceType;
import tv.fenlebex.library.managers.media.impl.MediaManager;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.Promo;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.PurchaseOffer;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class ContentOptionsProvider implements ContentManager {

    /**
     * Tag passed to every Logger and Log call in this class.
     */
    private static final String logTag = "b";

    private static ContentOptionsProvider instance;
    /**
     * Synchronized so that two threads racing on the first call still create only one instance;
     * callers see it only through the ContentManager interface.
     */
    public static synchronized ContentManager getInstance() {
        if(instance == null) {
            instance = new ContentOptionsProvider();
        }
        return instance;
    }

    /**
     * Private so that the only instance is the one created in getInstance.
     */
    private ContentOptionsProvider() {

    }

    /**
     * @see tv.fenlebex.library.managers.content.api.ContentManager#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // The configuration flag is read on every call, before the device check. The result gates
        // every purchase-type action in the builders below (PURCHASE, PRE_ORDER, PURCHASE_PACKAGE,
        // PAY_PER_VIEW). It is true on an STB, or on any device when the flag is set.
        boolean enablePurchInBama = ConfigurationManager.getInstance().get("local.ENABLE_PURCH_IN_BAMA", Boolean.class);
        return DeviceManager.getInstance().getCurrentMedia() == DeviceType.STB || enablePurchInBama;
    }

    /**
     * Fling depends on the theme value "feature-fling" parsed as an integer. Any positive number
     * enables it and zero or a negative number disables it. Examples: "3" gives 1 and fling stays
     * on; "-2" gives 0 and fling is off; "abc" throws NumberFormatException, which is logged, so
     * fling stays on. An STB turns it off whatever the theme says.
     */
    public boolean isFlingEnabled() {
        boolean result = true;

        // Starting at 1 means a missing or unparsable theme value leaves fling enabled.
        int flingValue = 1;
        try {
            String flingString = ThemeManager.getInstance().getValue("feature-fling", String.class);
            flingValue = Integer.parseInt(flingString);

            // The value is squeezed to 0 or 1 so that the later test only has to compare against
            // 0.
            if (flingValue > 0) {
                flingValue = 1;
            } else {
                flingValue = 0;
            }
        } catch (Exception e) {
            // On error, fling stays enabled
            Logger.error(e.getMessage());
        }

        if (flingValue == 0) {
            result = false;
        }

        // Currently, flinging to the stb is forbidden
        if (result && DeviceManager.getInstance().getCurrentMedia() == DeviceType.STB) {
            result = false;
        }

        return result;
    }

    @Override
    public void checkPlaybackAllowed(String contentId, ContentType contentType)
            throws ContentParentalyLockedException, ContentNotPurchasedException, ProgramBarredException, PlayoutOnMobileNetworkException {
        // The order decides which exception a caller sees when several checks would fail. For
        // example, content that is both unpurchased and locked reports
        // ContentNotPurchasedException, because the remaining checks never run.
        checkPurchased(contentId, contentType);
        checkParentalLock(contentId, contentType);
        checkProgramBarred(contentId, contentType);
        checkMobileNetworkPlayout();
    }

    public void checkMobileNetworkPlayout() throws PlayoutOnMobileNetworkException {
        try {
            // Playback is refused only when the current user is pending and the device reports
            // being online.
            if (UserManager.getInstance().getCurrentUser().isPending() && DeviceManager.getInstance().isOnline()) {
                throw new PlayoutOnMobileNetworkException();
            }
        } catch (NoUserLoggedInException e) {
            // With no logged-in user the exception is only logged, so this check does not block
            // playback.
            Logger.error(logTag, e);
        }
    }


    @Override
    public List<ContentAction> getActionsForInfo(Product product, ContentListener listener) throws ContentInfoNotFoundException {
        // Actions are appended in the order they are decided, and callers receive them in that
        // order.
        List<ContentAction> actions = new ArrayList<>();

        try {
            if (ParentalControl.isLocked(product)) {
                actions.add(ContentAction.PARENTAL_UNLOCK);
                // stop processing, only parental unlock option allowed
                Logger.debug(logTag, String.format(Locale.US, "Content product %s, options: %s", product.getId(), actions));
                // Returning here skips the listener call at the end of the method, so a listener
                // is not notified on this path.
                return actions;
            }

            // PARENTAL_LOCK_RESET is offered whenever parental control is not enabled, before any
            // purchase options.
            if (!ParentalControl.isEnabled()) {
                actions.add(ContentAction.PARENTAL_LOCK_RESET);
            }

            // Failures in subscription, purchase-map or configuration lookups are logged here, so
            // fling, favorite and trailer actions are still worked out afterwards.
            try {
                if (product instanceof SubscriptionProduct) {
                    SubscriptionProduct subscriptionProduct = (SubscriptionProduct) product;
                    // The subscriptions are fetched once and used both for the eligibility test
                    // and for the cheapest price item.
                    List<Subscription> subscriptions = SubscriptionManagerImpl.getInstance().getSubscriptions();
                    if (subscriptionProduct.hasSingleItem()) {
                        // isAvailable() on this class gates purchasing by device or configuration,
                        // while the product's own isAvailable() chooses PRE_ORDER over PURCHASE. A
                        // purchase option needs some offer in the product's purchase map that
                        // matches the user's subscriptions and allows client purchase.
                        if (isAvailable() && hasEligibleSubscription(subscriptions,ContentQueryManager.getInstance().getPurchaseMap(subscriptionProduct).values())) {
                            if (subscriptionProduct.isAvailable()) {
                                // Product can be pre-ordered
                                actions.add(ContentAction.PRE_ORDER);
                            } else {
                                actions.add(ContentAction.PURCHASE);
                            }
                        }
                        // PLAY is added only when at least one recorded media item exists for this
                        // single-item product.
                        if (ContentQueryManager.getInstance().getRecordedMediaByInfo(subscriptionProduct).size() > 0) {
                            actions.add(ContentAction.PLAY);
                        }
                        if (ConfigurationManager.getInstance().get("local.SHARE_OPTION_ENABLED", Boolean.class)) {
                            actions.add(ContentAction.SHARE);
                        }
                    } else {
                        // Multi-item (package) subscription products can only get PRE_ORDER or
                        // PURCHASE_PACKAGE here; PLAY and SHARE are never added for them in this
                        // branch.
                        if (isAvailable()) {
                            PriceItem cheapestPriceItem = subscriptionProduct.getCheapestPriceItem(subscriptions);
                            // A package purchase is offered only when a cheapest price item exists
                            // for the user's subscriptions and is not yet owned: a free one is in
                            // them already, and a bought product comes as a PurchasedProduct.
                            if (cheapestPriceItem != null && !cheapestPriceItem.isFree()) {
                                if (subscriptionProduct.isAvailable()) {
                                    actions.add(ContentAction.PRE_ORDER);
                                } else {
                                    actions.add(ContentAction.PURCHASE_PACKAGE);
                                }
                            }
                        }
                    }
                } else if (product instanceof PurchasedProduct && product.hasSingleItem()) {
                    // A single-item purchased product always gets PLAY, and SHARE when the share
                    // option is configured. A multi-item PurchasedProduct matches neither branch
                    // and gets nothing from this block.
                    if (ConfigurationManager.getInstance().get("local.SHARE_OPTION_ENABLED", Boolean.class)) {
                        actions.add(ContentAction.SHARE);
                    }
                    actions.add(ContentAction.PLAY);
                    // This is the same eligibility test as in the subscription branch, so an owned
                    // item can still offer PRE_ORDER or PURCHASE when an offer allows client
                    // purchase.
                    if (isAvailable() && hasEligibleSubscription(SubscriptionManagerImpl.getInstance().getSubscriptions(),ContentQueryManager.getInstance().getPurchaseMap(product).values())) {
                        if (product.isAvailable()) {
                            // Product can be pre-ordered
                            actions.add(ContentAction.PRE_ORDER);
                        } else {
                            actions.add(ContentAction.PURCHASE);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, e);
            }

            // FLING depends only on the item count and the fling setting, not on whether the
            // product was bought.
            if (product.hasSingleItem() && isFlingEnabled()) {
                actions.add(ContentAction.FLING);
            }

            // Favorite toggling is offered for every availability except the two unavailable ones,
            // and the current favorite state picks which action appears.
            if (product.getAvailability() != Availability.UNAVAILABLE &&
                    product.getAvailability() != Availability.UNAVAILABLE_BUT_VISIBLE) {
                if (product.isFavorite()) {
                    actions.add(ContentAction.UNMARK_FAVORITE);
                } else {
                    actions.add(ContentAction.MARK_FAVORITE);
                }
            }

            if (product.hasSingleItem()) {
                // The media items are scanned in key-set order. The first one whose price carries
                // a promo with a live product adds WATCH_TRAILER, and break keeps the action from
                // being added twice. A null price or a price without a promo is skipped.
                for (PurchasableMedia purchasableMedia : ContentQueryManager.getInstance().getMediaItemsByInfo(product).keySet()) {
                    ContentMedia price = StoreManager.getInstance().getPrice(purchasableMedia.getMediaId());
                    if (price != null && price.getPromo() != null && MediaManager.getInstance().hasLiveProduct(price.getPromo().getMediaId())) {
                        actions.add(ContentAction.WATCH_TRAILER);
                        break;
                    }
                }
            }
        } catch (NoUserLoggedInException | RestApiException e) {
            // Only these two checked exceptions are caught here. The list keeps whatever actions
            // were collected before the failure and still reaches the listener.
            Logger.error(logTag, e);
        }

        if (listener != null) {
            // The listener receives the same list instance that is returned to the caller.
            listener.onItemsLoaded(actions);
        }
        Logger.debug(logTag, String.format(Locale.US, "Content product %s, options: %s", product.getId(), actions));
        return actions;
    }

    /**
     * Searches the product lists, then each product's offers that match the given subscriptions,
     * and stops at the first offer with client purchase enabled. An empty collection gives false.
     * Example: lists [[A], [B]], where A has one disabled offer and B has a disabled then an
     * enabled one: A is checked, then B's offers, and the result is true on B's second offer.
     */
    private boolean hasEligibleSubscription(List<Subscription> subscriptions, Collection<List<SubscriptionProduct>> productLists) {
        boolean active = false;
        // The extra !active in each loop condition ends all three loops as soon as a match is
        // found.
        for (Iterator<List<SubscriptionProduct>> productListIterator = productLists.iterator(); productListIterator.hasNext() && !active; ) {
            List<SubscriptionProduct> products = productListIterator.next();
            int productIndex = 0;
            while (productIndex < products.size() && !active) {
                SubscriptionProduct product = products.get(productIndex);
                ArrayList<PurchaseOffer> offers = product.getMatchingOffers(subscriptions);
                int offerIndex = 0;
                while (offerIndex < offers.size() && !active) {
                    PurchaseOffer offer = offers.get(offerIndex);
                    if (offer.isClientPurchaseEnabled()) {
                        active = true;
                    }
                    offerIndex++;
                }
                productIndex++;
            }
        }
        return active;
    }

    @Override
    public List<ContentAction> getProductItemActions(String productId, ContentMedia price, ContentListener listener) {
        List<ContentAction> actions = new ArrayList<>();

        if (productId != null && price != null) {
            try {
                // If this lookup throws, the outer catch logs the error and the listener still
                // receives an empty list.
                Product product = StoreManager.getInstance().getProductById(productId);
                if (product.hasSingleItem()) {
                    Logger.error(logTag, "Do not call provideProductItemOptions on single item product");
                    // Single-item products are rejected with an empty list and no listener call;
                    // their actions come from getActionsForInfo.
                    return actions;
                }

                // The age limit is checked against the content info of this item, not the product,
                // so one locked item does not lock its siblings. This early return also skips the
                // listener.
                if (ParentalControl.exceedsAgeLimit(StoreManager.getInstance().getContentInfo(price.getContentInfoId()).getAgeRating())) {
                    actions.add(ContentAction.PARENTAL_UNLOCK);
                    // stop processing, only parental unlock option allowed
                    Logger.debug(logTag, String.format(Locale.US, "Content product item %s, options: %s", productId, actions));
                    return actions;
                }

                if (!ParentalControl.isEnabled()) {
                    actions.add(ContentAction.PARENTAL_LOCK_RESET);
                }

                // Ties FLING to PLAY: only items that received PLAY can be flung later on.
                boolean isPlayable = false;

                try {
                    if (product instanceof SubscriptionProduct) {
                        SubscriptionProduct subscriptionProduct = (SubscriptionProduct) product;
                        PriceItem cheapestPriceItem = subscriptionProduct.getCheapestPriceItem(SubscriptionManagerImpl.getInstance().getSubscriptions());
                        // A null cheapest price item gives neither a purchase option nor PLAY. A
                        // free one (the item is in the user's subscriptions; a bought product comes
                        // as a PurchasedProduct) gives PLAY, which later also allows FLING.
                        if (cheapestPriceItem == null || !cheapestPriceItem.isFree()) {
                            // A purchase option needs both a cheapest price item and purchasing
                            // enabled on this device. The product's own isAvailable() chooses
                            // PRE_ORDER over PURCHASE_PACKAGE.
                            if (cheapestPriceItem != null && isAvailable()) {
                                if (subscriptionProduct.isAvailable()) {
                                    // Product can be pre-ordered
                                    actions.add(ContentAction.PRE_ORDER);
                                } else {
                                    actions.add(ContentAction.PURCHASE_PACKAGE);
                                }
                            }
                        } else {
                            actions.add(ContentAction.PLAY);
                            isPlayable = true;
                        }
                    } else if (product instanceof PurchasedProduct) {
                        // An item of a purchased product is always playable.
                        actions.add(ContentAction.PLAY);
                        isPlayable = true;
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }

                // Unlike the single-item case, the trailer comes directly from the given price's
                // promo and needs no search over media items.
                Promo promo = price.getPromo();
                if (promo != null && MediaManager.getInstance().hasLiveProduct(promo.getMediaId())) {
                    actions.add(ContentAction.WATCH_TRAILER);
                }

                // SHARE does not depend on whether the item is playable or purchasable.
                if (ConfigurationManager.getInstance().get("local.SHARE_OPTION_ENABLED", Boolean.class)) {
                    actions.add(ContentAction.SHARE);
                }

                if (isFlingEnabled() && isPlayable) {
                    actions.add(ContentAction.FLING);
                }

                // This uses the same favorite rule as getActionsForInfo, applied to the parent
                // product's availability and favorite state.
                if (product.getAvailability() != Availability.UNAVAILABLE &&
                        product.getAvailability() != Availability.UNAVAILABLE_BUT_VISIBLE) {
                    if (product.isFavorite()) {
                        actions.add(ContentAction.UNMARK_FAVORITE);
                    } else {
                        actions.add(ContentAction.MARK_FAVORITE);
                    }
                }

            } catch (Exception e) {
                // Any failure after validation is logged, and the listener still receives the
                // actions collected so far.
                Logger.error(logTag, e);
            }

            if (listener != null) {
                listener.onItemsLoaded(actions);
            }
            Logger.debug(logTag, String.format(Locale.US, "Content product item %s, options: %s", productId, actions));
            return actions;
        } else {
            // Null arguments give an empty list without notifying the listener.
            Logger.error(logTag, "Do not call provideProductItemOptions with null params");
            return actions;
        }
    }

    @Override
    public List<ContentAction> getRecordingActions(String recordingId, ContentListener listener) {
        List<ContentAction> actions = new ArrayList<>();

        try {
            // The license service is fetched up front; it is used only for the SAVE_EPISODE
            // decision.
            LicenseService licenseService = LicenseServiceImpl.getInstance();

            // This is added before the lock test, so PARENTAL_LOCK_RESET can come before
            // PARENTAL_UNLOCK in the early-return list.
            if (!ParentalControl.isEnabled()) {
                actions.add(ContentAction.PARENTAL_LOCK_RESET);
            }

            RecordingManager recordingManager = RecordingManager.getInstance();

            RecordingItem rec = recordingManager.getRecordingById(recordingId);

            boolean parentalLock = false;

            try {
                // A NullPointerException, for example from a recording without a program, is
                // handled like a missing program and skips only the program lock test.
                Program programInfo = ContentCategory.getInstance().getProgram(rec.getProgramId());
                parentalLock = parentalLock || ParentalControl.isLocked(programInfo, programInfo.getChannelId());
            } catch (RestApiException | NoUserLoggedInException | ProgramNotFoundException | NullPointerException e) {
                // Program is not retrieved, program parental lock is not tested
            }

            try {
                Channel channelMetadata = tv.fenlebex.library.managers.content.impl.ContentManager.getInstance().getChannel(rec.getChannelId());
                // The channel's lock is ORed in, so either a locked program or a locked channel
                // ends processing below.
                parentalLock = parentalLock || ParentalControl.isLocked(channelMetadata, channelMetadata.getId());
            } catch (RestApiException | NoUserLoggedInException | ChannelNotFoundException e) {
                // Channel is not retrieved, channel parental lock is not tested
            }

            if (parentalLock) {
                actions.add(ContentAction.PARENTAL_UNLOCK);
                // stop processing, only parental unlock option allowed
                Logger.debug(logTag, String.format(Locale.US, "Content recording %s, options: %s", recordingId, actions));
                // This early return skips the listener call at the end of the method.
                return actions;
            }

            // Comparing the start with the current time makes in-progress recordings playable, not
            // only finished ones.
            if (rec.getStart().before(Clock.now())) {
                actions.add(ContentAction.PLAY);
            }
            if (isFlingEnabled() && rec.getStart().before(Clock.now())) {
                actions.add(ContentAction.FLING);
            }
            // Series-type recordings never get DELETE_RECORDING here. Deleting them goes through
            // DELETE_RECORDED_SERIES below.
            if (rec.getType() != RecordingType.SERIES) {
                actions.add(ContentAction.DELETE_RECORDING);
            }
            // SAVE_EPISODE requires a finished recording (started and ended before now) that
            // belongs to a series and an ADOPT_EPISODE license.
            if (rec.getEnd().before(Clock.now()) && rec.getStart().before(Clock.now()) && rec.getSeriesUid() != null
                    && licenseService.hasLicense(LicenseFeature.ADOPT_EPISODE)) {
                actions.add(ContentAction.SAVE_EPISODE);
            }
            // Offered for any recording whose series is recorded on the same channel, whatever
            // type the recording itself is.
            if (rec.getSeriesUid() != null && recordingManager.isSeriesRecorded(rec.getSeriesUid(), rec.getChannelId())) {
                actions.add(ContentAction.DELETE_RECORDED_SERIES);
            }
        } catch (Exception e) {
            // Any failure, including a missing recording, is logged, and the listener receives the
            // actions added before it.
            Logger.error(logTag, e);
        }

        if (listener != null) {
            listener.onItemsLoaded(actions);
        }
        Logger.debug(logTag, String.format(Locale.US, "Content recording %s, options: %s", recordingId, actions));
        return actions;
    }

    @Override
    public List<ContentAction> getProgramActions(String programId, ContentListener listener) {
        List<ContentAction> actions = new ArrayList<>();

        try {
            Availability availability;
            RecordingManager recordingManager = RecordingManager.getInstance();

            // GET program with specified id
            Program program = ContentCategory.getInstance().getProgram(programId);
            // RETRIEVE channel id for this program
            String channelId = program.getChannelId();
            // A failing channel lookup goes to the outer catch before any action is added, so the
            // listener gets an empty list.
            Channel channelInfo = tv.fenlebex.library.managers.content.impl.ContentManager.getInstance().getChannel(channelId);

            boolean isRecording = recordingManager.isRecorded(program.getProgramId());
            boolean isCatchUp = program.isCatchUp();

            // Either a locked program or a locked channel is enough to restrict the result to
            // PARENTAL_UNLOCK.
            boolean parentalLock = ParentalControl.isLocked(program, program.getChannelId()) || ParentalControl.isLocked(channelInfo, channelInfo.getId());

            if (parentalLock) {
                actions.add(ContentAction.PARENTAL_UNLOCK);
                // stop processing, only parental unlock option allowed
                Logger.debug(logTag, String.format(Locale.US, "Content program %s, options: %s", programId, actions));
                // This early return skips the listener call at the end of the method.
                return actions;
            }

            if (!ParentalControl.isEnabled()) {
                actions.add(ContentAction.PARENTAL_LOCK_RESET);
            }

            try {
                // The channel's LIVE product decides most actions. If no product exists, the
                // availability counts as UNAVAILABLE, so the block below is skipped, no PURCHASE
                // is added, and at most PARENTAL_LOCK_RESET is returned.
                availability = StoreManager.getInstance().getProduct(String.valueOf(program.getChannelId()), ProductType.LIVE).getAvailability();
            } catch (ProductNotFoundException e) {
                availability = Availability.UNAVAILABLE;
            }

            if (availability != Availability.UNAVAILABLE &&
                    availability != Availability.UNAVAILABLE_BUT_VISIBLE) {

                // Only FREE or PURCHASED channels unlock the watch, record and reminder actions.
                // Example: a PURCHASABLE channel still enters the block but can only get
                // DELETE_RECORDING, DELETE_RECORDED_SERIES and, at the end, PURCHASE.
                boolean canBeWatchedBySubs = (availability == Availability.FREE || availability == Availability.PURCHASED);

                boolean isScheduledForRecord = false;

                try {
                    // A failing lookup of the scheduled recording is treated as not scheduled.
                    isScheduledForRecord = recordingManager.getScheduledRecording(programId) != null;
                } catch (Exception e) {
                    // treated as not scheduled
                }

                if (canBeWatchedBySubs && !program.isBarred()) {
                    // A program airing now offers WATCH_LIVE; a past or upcoming one offers
                    // SWITCH_TO_CHANNEL instead.
                    if (program.isOnNow()) {
                        actions.add(ContentAction.WATCH_LIVE);
                    } else {
                        actions.add(ContentAction.SWITCH_TO_CHANNEL);
                    }

                    if (isAvailable()) {
                        try {
                            // The pay-per-view product is keyed by the program id, not the channel
                            // id. Only PURCHASABLE adds PAY_PER_VIEW.
                            if (StoreManager.getInstance().getProduct(String.valueOf(program.getProgramId()), ProductType.PAY_PER_VIEW).getAvailability() == Availability.PURCHASABLE) {
                                actions.add(ContentAction.PAY_PER_VIEW);
                            }

                        } catch (ProductNotFoundException e) {
                            // Nothing, add no option
                        }
                    }

                    // Catch-up programs never get SHARE.
                    if (!program.isCatchUp() && ConfigurationManager.getInstance().get("local.SHARE_OPTION_ENABLED", Boolean.class)) {
                        actions.add(ContentAction.SHARE);
                    }
                }

                if (isScheduledForRecord) {
                    // DELETE_RECORDING appears for any scheduled program, even on channels the
                    // user cannot watch.
                    actions.add(ContentAction.DELETE_RECORDING);
                }

                // add 'PLAY' button
                if (canBeWatchedBySubs &&
                        !program.isBarred() && program.isPast() &&
                        (isScheduledForRecord || isRecording) &&
                        program.getSource() == EpgSource.MW &&
                        program.isRecordable()) {

                    // PLAY requires a watchable channel, a program that is not barred and already
                    // past, that is recorded or scheduled, comes from the MW EPG source and is
                    // recordable.
                    actions.add(ContentAction.PLAY);

                    boolean adoptionAllowed = LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.RECORDINGS_ADOPTION);
                    boolean adoptionEnabled = ConfigurationManager.getInstance().get("content.recording.ADOPTION_ENABLED", Boolean.class);

                    // SAVE_RECORDING is for programs that are recorded but no longer scheduled,
                    // and it needs both the adoption license and the configuration flag.
                    if (!isScheduledForRecord && adoptionAllowed && adoptionEnabled) {
                        actions.add(ContentAction.SAVE_RECORDING);
                    }

                } else if (program.isUpcoming() && !isCatchUp) {
                    // add 'RECORD' button
                    if (program.isRecordable() && channelInfo.isRecordingEnabled()) {
                        // Recording needs a recordable program on a recording-enabled channel.
                        // RECORD is not offered again when the program is already scheduled.
                        if (!isScheduledForRecord && canBeWatchedBySubs) {
                            actions.add(ContentAction.RECORD);
                        }

                        if (program.getSeriesInfo() != null) {
                            // An already recorded series offers only deletion. Otherwise
                            // RECORD_SERIES needs the RECORDSERIES license and a watchable
                            // channel.
                            if (recordingManager.isSeriesRecorded(program.getSeriesInfo().getSeriesId(), program.getChannelId())) {
                                actions.add(ContentAction.DELETE_RECORDED_SERIES);
                            } else {
                                if (LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.RECORDSERIES)) {
                                    if (canBeWatchedBySubs) {
                                        // bubble for series recording
                                        actions.add(ContentAction.RECORD_SERIES);
                                    }
                                }
                            }
                        }
                    }

                    // add 'SET REMINDER' button
                    if (canBeWatchedBySubs) {
                        try {
                            // Offers SET_REMINDER when no reminder exists for the program,
                            // otherwise UNSET_REMINDER. A failing lookup is logged and no reminder
                            // action is added.
                            actions.add((ContentCategory.getInstance().getReminder(program.getProgramId()) == null) ? ContentAction.SET_REMINDER : ContentAction.UNSET_REMINDER);
                        } catch (Exception e) {
                            Logger.error(logTag, e);
                        }
                    }
                }

                // FLING needs a past or on-air program that is recorded or scheduled, on a
                // watchable channel.
                if (isFlingEnabled() && canBeWatchedBySubs && (program.isPast() || program.isOnNow()) && (isScheduledForRecord || isRecording)) {
                    actions.add(ContentAction.FLING);
                }
            }

            // PURCHASE lies outside the availability block and depends only on the channel being
            // PURCHASABLE and purchasing being enabled on this device.
            if (isAvailable() && availability == Availability.PURCHASABLE) {
                // add 'PURCHASE' button
                actions.add(ContentAction.PURCHASE);
            }

        } catch (Exception e) {
            // Any failure is logged, and the listener receives the actions collected up to that
            // point.
            Logger.error(logTag, e);
        }

        if (listener != null) {
            listener.onItemsLoaded(actions);
        }
        Logger.debug(logTag, String.format(Locale.US, "Content program %s, options: %s", programId, actions));
        return actions;
    }

    @Override
    public void checkPurchased(String contentId, ContentType contentType) throws ContentNotPurchasedException {

        try {
            // There are two stages: a product availability check for movies, channels and
            // programs, then a pay-per-view check for every content type. Every exception from
            // either stage is caught below and rethrown as ContentNotPurchasedException.
            switch (contentType) {
            case MOVIE:
            case CHANNEL:
            case PROGRAM:
                Product product = null;
                if (contentType == ContentType.PROGRAM) {
                        /*
                         * In case of a program we ask for the live product of the channel the program airs on.
                         */
                    try {
                        // If the program or its channel's product cannot be resolved, product
                        // stays null. That is turned into ProductNotFoundException and reported as
                        // UNAVAILABLE.
                        String channelId = ContentCategory.getInstance().getProgram(contentId).getChannelId();
                        product = StoreManager.getInstance().getProduct(String.valueOf(channelId), ProductType.LIVE);
                    } catch (Exception e) {
                            /*
                             * Log only. product not found will be handled below.
                             */
                        Logger.error(logTag, e);
                    }
                } else if (contentType == ContentType.CHANNEL) {
                    // A missing channel or movie product throws here and ends up reported as
                    // UNAVAILABLE by the outer catch.
                    product = StoreManager.getInstance().getProduct(String.valueOf(contentId), ProductType.LIVE);
                } else {
                    product = StoreManager.getInstance().getProduct(String.valueOf(contentId), ProductType.ON_DEMAND);
                }
                if (product == null) {
                    throw new ProductNotFoundException("cannot find best product for content " + contentId);
                }
                // FREE and PURCHASED let the check go on to the pay-per-view stage. UNAVAILABLE,
                // UNAVAILABLE_BUT_VISIBLE and PURCHASABLE throw, and any other value passes.
                switch (product.getAvailability()) {
                case FREE:
                    Logger.debug(logTag, "Purchase limitations not found, content free");
                    break;
                case PURCHASED:
                    Logger.debug(logTag, "Purchase limitations not found, content purchased");
                    break;
                case UNAVAILABLE:
                    Logger.debug(logTag, "Purchase limitations found, content unavailable");
                    throw new ContentNotPurchasedException(Availability.UNAVAILABLE, String.valueOf(contentId),
                            contentType, "Content's purchase status inadequate, playout forbidden");
                case UNAVAILABLE_BUT_VISIBLE:
                    Logger.debug(logTag,
                            "Purchase limitations found, content unavailable in this subscription, " + "but only visible to user");
                    throw new ContentNotPurchasedException(Availability.UNAVAILABLE_BUT_VISIBLE, String.valueOf(contentId),
                            contentType, "Content's purchase status inadequate, playout forbidden");
                case PURCHASABLE:
                    Logger.debug(logTag, "Purchase limitations found, content purchaseable");
                    throw new ContentNotPurchasedException(Availability.PURCHASABLE, String.valueOf(contentId),
                            contentType, "Content's purchase status inadequate, playout forbidden");
                default:
                    break;
                }
                break;
            default:
                break;
            }
            /*
             * Check if there is a PPV product for the content; for a channel the program currently airing is checked.
             */
            if (contentType == ContentType.CHANNEL) {
                // From here on contentId holds the airing program's id. The pay-per-view lookup
                // and any exception thrown later report that id, while contentType stays CHANNEL.
                contentId = ContentCategory.getInstance().getCurrentProgram(contentId).getProgramId();
            }

            try {
                // Pay-per-view is looked up by the content id for every type, movies included.
                // Only a PURCHASABLE pay-per-view product blocks playback, and it is reported as a
                // PROGRAM.
                Product p = StoreManager.getInstance().getProduct(String.valueOf(contentId), ProductType.PAY_PER_VIEW);
                Logger.debug(logTag, "Checking purchase status.");
                if (p.getAvailability() == Availability.PURCHASABLE) {
                    Logger.debug(logTag, "PPV limitations found, program purchasable");
                    throw new ContentNotPurchasedException(Availability.PURCHASABLE, String.valueOf(contentId),
                            ContentType.PROGRAM, "Content's purchase status inadequate, playout forbidden");
                }
            } catch (ProductNotFoundException e1) {
				/*
				 * No PPV product, nothing to check.
				 */
            }
        } catch (Exception e1) {
			/*
			 * Not verified for any reason -> don't allow playback.
			 */
            Log.e(logTag, "True exception", e1);
            // A ContentNotPurchasedException thrown above lands here too. It is rebuilt with its
            // status, id and type kept but the message replaced. Example: a PURCHASABLE channel
            // product is rethrown as PURCHASABLE, with the same id and the "Error retrieving"
            // message.
            if (e1 instanceof ContentNotPurchasedException) {
                ContentNotPurchasedException contentNotPurchasedException = (ContentNotPurchasedException) e1;
                throw new ContentNotPurchasedException(
                        contentNotPurchasedException.getStatus(),
                        String.valueOf(contentNotPurchasedException.getContentId()),
                        contentNotPurchasedException.getContentType(),
                        "Error retrieving content's purchase status, content marked as unavailable");
            }

            // Every other failure, such as a missing product or program, blocks playback as
            // UNAVAILABLE.
            throw new ContentNotPurchasedException(Availability.UNAVAILABLE, String.valueOf(contentId), contentType,
                    "Error retrieving content's purchase status, content marked as unavailable");
        }

    }

    @Override
    public void checkProgramBarred(String contentId, ContentType contentType) throws ProgramBarredException {
        // Only the listed lookup failures skip the check silently; other runtime exceptions reach
        // the caller.
        try {
            // check if specific program is blocked for any reason
            switch (contentType) {
                // For a program, its own barred flag decides the result.
                case PROGRAM: {
                    // RETRIEVE program info
                    Program info = ContentCategory.getInstance().getProgram(contentId);

                    if (info.isBarred()) {
                        throw new ProgramBarredException(info);
                    }

                    break;
                }
                // For a channel, the program airing now decides the result, so the outcome can
                // change as the schedule moves on.
                case CHANNEL: {
                    // RETRIEVE program currently airing on the channel
                    Program info = ContentCategory.getInstance().getCurrentProgram(contentId);

                    if (info.isBarred()) {
                        throw new ProgramBarredException(info);
                    }

                    break;
                }
                // Other content types are never reported as barred.
                default: {
                    // Unsupported content type
                }
            }

        } catch (ProgramNotFoundException | RestApiException | ProgramDateLimitReachedException | NoUserLoggedInException e) {
            // if exception is thrown check is not done
        }
    }

    @Override
    public void checkParentalLock(String contentId, ContentType contentType) throws ContentParentalyLockedException {
        // result var
        boolean isParentallyLocked = false;

        // A null type counts as not locked, and the method returns without throwing.
        if (contentType == null) {
            // not valid content type
            return;
        }

        try {
            switch (contentType) {
                case PROGRAM: {
                    Program program = ContentCategory.getInstance().getProgram(contentId);

                    // CHECK program parental lock against user pin lock level
                    isParentallyLocked = ParentalControl.isLocked(program, program.getChannelId());
                    break;
                }

                case MOVIE: {
                    // A movie is checked through its media item; a failing lookup lands in the
                    // outer catch and counts as locked.
                    isParentallyLocked = ParentalControl.isLocked(ContentQueryManager.getInstance().getMediaById(contentId));
                    break;
                }

                case RECORDING: {
                    RecordingItem recording = RecordingManager.getInstance().getRecordingById(contentId);
                    // Program, timeshift and series recordings are checked through their program,
                    // and skipped when they have no program id. Instant recordings are checked
                    // through their channel, and any other type counts as unlocked.
                    switch (recording.getType()) {
                        case PROGRAM:
                        case TIMESHIFT:
                        case SERIES: {
                            if (recording.getProgramId() != null) {
                                Program recordingEpg = ContentCategory.getInstance().getProgram(recording.getProgramId());

                                isParentallyLocked = ParentalControl.isLocked(recordingEpg, recordingEpg.getChannelId());
                            }

                            break;
                        }
                        case INSTANT: {
                            Channel channelInfo = tv.fenlebex.library.managers.content.impl.ContentManager.getInstance().getChannel(recording.getChannelId());

                            isParentallyLocked = ParentalControl.isLocked(channelInfo, channelInfo.getId());
                            break;
                        }
                    }

                    break;
                }

                case CHANNEL: {
                    // RETRIEVE channel
                    Channel channel = tv.fenlebex.library.managers.content.impl.ContentManager.getInstance().getChannel(contentId);
                    // The channel's own lock is tested first. Its current program, or its mosaic
                    // tiles, are examined only when the channel itself passes.
                    isParentallyLocked = ParentalControl.isLocked(channel, channel.getId());

                    // Process mosaic only if parent channel is not locked already
                    if (!isParentallyLocked) {
                        // mosaic parental lock check
                        if (channel.getMediaType() == ChannelMediaType.MOSAIC) {
                            // For a mosaic, each tile's channel and then its current program are
                            // checked until one is locked. A failing current-program lookup for a
                            // tile is ignored, but a failing tile channel lookup goes to the outer
                            // catch and locks.
                            List<String> mosaicChannels = channel.getMosaicConfig().getTileIds();

                            for (int i = 0; i < mosaicChannels.size() && !isParentallyLocked; i++) {
                                String mosaicChannelId = mosaicChannels.get(i);

                                // The channel variable is reused for each tile, so after the loop
                                // it refers to the last tile that was checked.
                                channel = tv.fenlebex.library.managers.content.impl.ContentManager.getInstance().getChannel(mosaicChannelId);
                                isParentallyLocked = ParentalControl.isLocked(channel, channel.getId());

                                if (!isParentallyLocked) {
                                    try {
                                        Program programCurrentlyAiring = ContentCategory.getInstance().getCurrentProgram(mosaicChannelId);
                                        isParentallyLocked = ParentalControl.isLocked(programCurrentlyAiring, programCurrentlyAiring.getChannelId());
                                    } catch (Exception e) {
                                        // Do not do anything we ignore this exception
                                    }
                                }
                            }
                        } else {
                            try {
                                // RETRIEVE program currently airing
                                Program programCurrentlyAiring = ContentCategory.getInstance().getCurrentProgram(contentId);
                                // check parental lock against used pin level
                                isParentallyLocked = ParentalControl.isLocked(programCurrentlyAiring, programCurrentlyAiring.getChannelId());
                            } catch (Exception e) {
                                // Current program not available, channel is treated as not locked
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Lock state could not be determined, content is treated as locked
            Logger.error(logTag, e);
            // Any unhandled failure treats the content as locked, so an unknown lock state blocks
            // playback.
            isParentallyLocked = true;
        }

        if (isParentallyLocked) {
            // Playback is refused through this exception whenever any path above has set the lock
            // flag.
            throw new ContentParentalyLockedException("Content is parentally locked! unlock it first");
        }
    }
}
