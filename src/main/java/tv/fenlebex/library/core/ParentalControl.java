/*
 * Decides whether content must be hidden for the current user's age rating, and masks titles with
 * a localized locked label. A single static flag, parentalEnabled, turns all checks on or off.
 * Unlock turns the flag off after a PIN check, lock turns it back on, and each change is announced
 * on the EventBus. Content is locked by its own age rating, or by a per-user hidden-channel list
 * fetched with a timeout.
 */
package tv.fenlebex.library.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.core.labels.LabelKey;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.Severity;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.SubUserPermissionException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public final class ParentalControl {
    
	private final static String logTag = "k";
    /**
     * Shared by every check in this class; it starts true and is changed only by unlock and lock.
     */
    private static boolean parentalEnabled = true;
    
    public static boolean isEnabled() {
        return parentalEnabled;
    }
    
    /**
     * Relies on exceedsAgeLimit, which already returns false when parental control is off.
     */
    public static String maskIfLocked(final String msg, int ageLimit) {
        if (exceedsAgeLimit(ageLimit)) {
            return getLockedTitle();
        } else {
            return msg;
        }
    }
    
    public static String maskIfLocked(final String msg, final Object contentObject) {
    	return maskIfLocked(msg, contentObject, null);
    }
    
    public static String maskIfLocked(final String msg, final Object contentObject, final String customTag) {
        if (!parentalEnabled) {
            return msg;
        } else if (isLocked(contentObject, customTag)) {
            return getLockedTitle();
        } else {
            return msg;
        }
    }
    
    /**
     * Runs the hidden-channel request on a one-thread executor and waits at most 10 seconds. Any
     * failure or timeout counts as locked, and the task is cancelled. getCurrentUser can throw
     * NoUserLoggedInException before any task starts, and the caller receives that exception.
     */
    private static boolean isLockedForUser(String epgId) throws NoUserLoggedInException {
        final User user = UserManager.getInstance().getCurrentUser();
        FutureTask<List<String>> fetchLockedChannels = new FutureTask<List<String>>(new Callable<List<String>>() {
            
            @Override
            public List<String> call() throws Exception {
                return fetchLockedChannels();
            }

            public List<String> fetchLockedChannels() throws SubUserPermissionException, RestApiException, NoUserLoggedInException {
                return UserManager.getInstance().getHiddenChannels(user.getProfileId().longValue());
            }
        });
        // A new executor is made on each call and shut down in the finally block, so its thread
        // does not outlive the call.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(fetchLockedChannels);
        List<String> lockList = new ArrayList<String>();
        try {
            lockList = fetchLockedChannels.get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            Logger.error(logTag, ex);
            fetchLockedChannels.cancel(true);
            return true;
        } finally {
            executor.shutdown();
        }
        
        return lockList.contains(epgId);
    }
    
    private static String getLockedTitle() {
        return LocalizationManager.getInstance().get(LabelKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE.getKey(), String.class);
    }
    
    public static boolean isLocked(final Object contentObject) {
    	return isLocked(contentObject, null);
    }
    
    /**
     * The content's own rating is checked first. The hidden-channel list is fetched only for a
     * non-blank customTag when the content itself passed. If no user is logged in during that
     * lookup, the error is logged and the result is not locked. A null or unsupported
     * contentObject throws IllegalArgumentException, even when parental control is off.
     */
    public static boolean isLocked(final Object contentObject, final String customTag) {
        
        if (parentalEnabled && isContentLocked(contentObject)) {
            return true;
        }
        
        if (org.apache.commons.lang3.StringUtils.isNotBlank(customTag)) {
            try {
                if (parentalEnabled && isLockedForUser(customTag)) {
                    return true;
                }
            } catch (NoUserLoggedInException ex) {
                Logger.error(logTag, ex);
            }
        }
            
        return false;
    }
    
    /**
     * A null or unsupported type throws IllegalArgumentException. For programs and recordings the
     * larger of the program's and its channel's age ratings applies, e.g. 12 and 16 gives 16.
     */
    private static boolean isContentLocked(final Object contentObject) {
        int ageLimit = 0;
        int channelAgeLimit = 0;
        
        if(contentObject instanceof Program) {
            final Program epgChannel = (Program) contentObject;
            // Catch-up programs are locked whenever parental control is on, whatever their rating.
            if (epgChannel.isCatchUp()) {
                return true;
            }
            if (epgChannel.getChannelAgeRating() != null) {
                channelAgeLimit = epgChannel.getChannelAgeRating();
            }
            if(epgChannel.getAgeRating() != null) {
                ageLimit = epgChannel.getAgeRating();
            }
            ageLimit = Math.max(ageLimit, channelAgeLimit);
        } else if (contentObject instanceof RecordingItem) {
            final RecordingItem recording = (RecordingItem)contentObject;
            // Live recordings are locked unconditionally, like catch-up programs.
            if (recording.isLive()) {
                return true;
            }
            if(recording.getChannelAgeRating() != null) {
                channelAgeLimit = recording.getChannelAgeRating();
            }
            if(recording.getParentalRating() != null) {
                ageLimit = recording.getParentalRating();
            }
            ageLimit = Math.max(ageLimit, channelAgeLimit);
        } else if (contentObject instanceof Product) {
            final Product product = (Product) contentObject;
            ageLimit = product.getAgeRating();
        } else if (contentObject instanceof PurchasableMedia) {
            final PurchasableMedia vod = (PurchasableMedia) contentObject;
            if (vod.getAgeRating() != null) {
                ageLimit = vod.getAgeRating();
            }
        } else if (contentObject instanceof Channel) {
            final Channel channel = (Channel) contentObject;
            // Adult channels are locked before their age rating is read.
            if(channel.isAdult()) {
                return true;
            }
            if(channel.getAgeRating() != null) {
                ageLimit = channel.getAgeRating();
            }
        } else if (contentObject instanceof Category) {
        	final Category category = (Category) contentObject;
            ageLimit = category.getAgeRating();
        } else {
            throw new IllegalArgumentException("Invalid content type!");
        }
        
        return exceedsAgeLimit(ageLimit);
    }

    /**
     * A user rating of 0 or less means no restriction. For example, user 12 with content 16 is
     * locked, and user 16 with content 16 is not. If no user is logged in, the error is logged and
     * false is returned.
     */
    public static boolean exceedsAgeLimit(int ageLimit) {
        if (!parentalEnabled) {
            return false;
        }
        
        try {
            final User user = UserManager.getInstance().getCurrentUser();
            return user.getAgeRating() > 0 && user.getAgeRating() < ageLimit;
        } catch (NoUserLoggedInException ex) {
            Logger.error(logTag, ex);
        }
        
        return false;
    }
    
    /**
     * A wrong PIN returns false and changes nothing. A correct PIN turns off parental control for
     * the whole process, refreshes the current user and dispatches PARENTAL_UNLOCKED. Exceptions
     * from verifyPin and refreshCurrentUser reach the caller.
     */
    public static boolean unlock(String pinToVerify) throws Exception {
    
        if (!UserManager.getInstance().verifyPin(pinToVerify, AuthType.PARENTAL)) {
            return false;
        }
        
        parentalEnabled = false;
        
        UserManager.getInstance().refreshCurrentUser();
        EventBus.getInstance().dispatch(EventType.PARENTAL_UNLOCKED);
        
        return true;
    }
    
    public static void lock(Severity.SeverityLevel severityLevel) {
        // Does nothing when control is already on, so PARENTAL_LOCKED is sent only when the state
        // actually changes.
        if(parentalEnabled) {
            return;
        }
        
        parentalEnabled = true;
        EventBus.getInstance().dispatch(EventType.PARENTAL_LOCKED, new Severity(severityLevel));
    }
}
