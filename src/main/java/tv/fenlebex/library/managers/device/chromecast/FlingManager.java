/*
 * Sends media to a chosen device over one of two paths: Chromecast devices go through the inner
 * ChromecastManager, and every other device gets a REST command posted to the middleware. The
 * ChromecastManager finds routes with MediaRouter, connects a GoogleApiClient, launches or joins
 * the receiver application and loads a stream into a RemoteMediaPlayer. The outer singleton holds
 * the shared state that the inner manager reads and updates from its callbacks: the current
 * DevicePlayback, the last player state, the paused flag and the time of the last device-list
 * refresh. Registered DeviceListeners hear about every state and playback change. Because
 * getInstance builds the inner manager from an async callback, calls made just after it may find
 * no manager and return false or do nothing.
 */
package tv.fenlebex.library.managers.device.chromecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.DevicePlayback;
import tv.fenlebex.library.managers.device.api.DeviceSession;
import tv.fenlebex.library.managers.device.api.DeviceState;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.CastDeviceEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.media.impl.MediaResourceManager;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class FlingManager {
    private static final String TAG = "b";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static FlingManager instance = null;

    /**
     * Last MediaStatus player state seen by the status listener. ChromecastManager.seekTo sets it
     * to BUFFERING, so CastMessageListener drops position messages until the receiver reports a
     * different state.
     */
    private int lastPlayerStatus;

    /**
     * Clock time in milliseconds of the last forced Chromecast discovery. Zero means discovery has
     * never run, which makes isDeviceListStale return true.
     */
    private long lastRefreshTime;

    /**
     * Replaced by a new DevicePlayback each time a route is selected. getCurrentDeviceId,
     * updatePosition, handlePlayRequest and onMetadataUpdated all dereference it, so they need a
     * route to have been selected first.
     */
    private DevicePlayback currentSession;
    /**
     * Static and copy-on-write, so notifyState and notifySession can iterate over it while
     * listeners are added or removed. addListener keeps at most one listener per concrete class.
     */
    private static CopyOnWriteArraySet<DeviceListener> activeListeners = new CopyOnWriteArraySet<>();

    /**
     * Static flag that ChromecastManager.onEvent sets on APPLICATION_PAUSED and clears on
     * APPLICATION_RESUMED. While it is true, updatePosition drops position updates.
     */
    private static boolean paused;
    /**
     * Stays null until the async callback in initManager runs on a device that is neither STB nor
     * ANDROID_STB. shutdownManager sets it back to null.
     */
    private ChromecastManager chromecastManager;

    /**
     * The first call also starts initManager. The inner manager is only assigned later, in that
     * task's callback, so Chromecast calls made right after the first getInstance may still see it
     * as null.
     */
    public static FlingManager getInstance() {
        if (FlingManager.instance == null) {
            FlingManager.instance = new FlingManager();
            FlingManager.instance.initManager();
        }
        return FlingManager.instance;
    }

    /**
     * Needs a refresh when none has run yet, or when more than 5 minutes (300000 ms) separate the
     * last refresh from now. The absolute value makes a clock that moved backwards count as well.
     * Example: a refresh at 1000000 and a current time of 1300001 differ by 300001, so the list is
     * stale.
     */
    private boolean isDeviceListStale() {
        if(lastRefreshTime == 0) {
            return true;
        }
        return Math.abs(lastRefreshTime - Clock.currentTimeMillis()) > 5 * 60 * 1000;

    }

    /**
     * Same as the six-argument overload, with no listener.
     */
    public boolean flingContent(final String contentId, final ContentType mediaType, final Long seekPosition, final UserDevice device, final Long durationSeconds) throws Exception {
        return flingContent(contentId, mediaType, seekPosition, device, durationSeconds, null);
    }

    /**
     * A CHROMECAST device goes through playOnRoute, and that call's result is returned. Any other
     * device kind gets a synchronous REST post, and the method returns true only when the JSON
     * reply has "state" equal to "success". A null device throws InvalidParameterException.
     * Network and JSON errors propagate to the caller.
     */
    public boolean flingContent(final String contentId, final ContentType mediaType, Long seekPosition, final UserDevice device, final Long durationSeconds, final DeviceListener deviceListener) throws Exception {
        Logger.info(TAG, "flingContent called for content " + contentId + " of type " + mediaType + " on device " + device);
        if (device == null) {
            throw new InvalidParameterException("Device cannot be null!");
        }
        // A null seek means start from the beginning. prepareToPlay later unboxes this value, so
        // it must not stay null.
        if (seekPosition == null) {
            seekPosition = 0L;
        }

        Logger.debug(TAG, "Content seek position: " + seekPosition);

        if (device.getConsumerType() == DeviceKind.CHROMECAST) {
            if (chromecastManager != null) {
                final boolean connectionChecker = chromecastManager.playOnRoute(contentId, mediaType, seekPosition, device, durationSeconds);
                Logger.debug(TAG, "Connection to chromecast OK ?  " + (connectionChecker ? "YES" : "NO"));
                if(!connectionChecker) {
                    // Looper.prepare throws if the thread already has a looper, so it runs only on
                    // a thread without one. This happens before listeners are told the device
                    // disconnected.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    notifyState(DeviceState.DISCONNECTED);
                }
                return connectionChecker;
            } else {
                return false;

            }
        }


        // The user supplies the region and user ids for the command URL.
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        // A channel switch sends "id,true". Other types send the id and the seek, so content "42"
        // at seek 120 gives "42,120". A content type other than the four handled here gets
        // arguments but no "command" parameter.
        if (mediaType == ContentType.CHANNEL) {
            params.add("command", "live-channel-change");
            params.add("arguments", contentId + ",true");
        } else {
            params.add("arguments", contentId + "," + seekPosition);
            if (mediaType == ContentType.MOVIE) {
                params.add("command", "vod-movie-playout");
            } else if (mediaType == ContentType.PROGRAM) {
                params.add("command", "timeshift-program-playout");
            } else if (mediaType == ContentType.RECORDING) {
                params.add("command", "recording-playout");
            }
        }
        // device_id tells the middleware which non-Chromecast device should execute the command.
        params.add("device_id", device.getUid());
        RestResponse response = RestApiClient.getInstance().post(buildCommandUrl(user), params);
        // The body must be a JSON object with a string "state". Otherwise getString throws a
        // JSONException, which reaches the caller.
        JSONObject result = new JSONObject(response.getBody());
        return "success".equals(result.getString("state"));
    }

    /**
     * Plays on the Chromecast that is already connected, with no route selection. The result is
     * true as soon as the manager exists, because prepareToPlay only starts its async work.
     * durationSeconds becomes prepareToPlay's fourth argument, which ends up in
     * PlayRequest.seekPosition and is passed to currentSession.update.
     */
    public boolean play(String contentId, ContentType mediaType, Long seekPosition, Long durationSeconds) {
        Logger.debug(TAG, "Fling content with position: " + seekPosition);
        if (seekPosition == null) {
            seekPosition = 0L;
        }
        if (chromecastManager != null) {
            return chromecastManager.prepareToPlay(contentId, mediaType, seekPosition, durationSeconds);
        } else {
            Logger.warn(TAG, "cannot fling content to chromecast: manager = null");
            return false;
        }
    }

    /**
     * Deduplicates by runtime class, not by object. Adding a second instance of a class that is
     * already registered leaves the set unchanged and still returns true.
     */
    public boolean addListener(DeviceListener deviceListener) {
        for (DeviceListener l : activeListeners) {
            if (l.getClass().equals(deviceListener.getClass())) {
                return true;
            }
        }
        return activeListeners.add(deviceListener);
    }

    /**
     * Removes the registered listener that has the same class as the argument, even if it is a
     * different object. Returns false when no listener of that class is registered.
     */
    public boolean removeListener(DeviceListener deviceListener) {
        for (DeviceListener l : activeListeners) {
            if (l.getClass().equals(deviceListener.getClass())) {
                return activeListeners.remove(l);
            }
        }
        return false;
    }

    /**
     * The float is widened to the double that ChromecastManager.setVolume takes. The call is
     * ignored when no manager exists, when the client is not connected, or when no route is
     * selected.
     */
    public void setVolume(float volume) {
        if (chromecastManager != null) {
            chromecastManager.setVolume(volume);
        }
    }

    /**
     * Tries to reconnect to the Cast session whose ids were saved in preferences, for the current
     * Wi-Fi network.
     */
    public void restoreSession() {
        if (chromecastManager != null) {
            chromecastManager.restoreSession();
        }
    }

    /**
     * Treats the argument as seconds, because clampSeekPosition converts it to milliseconds, and
     * bounds it by the length of the content playing in currentSession. For movies, trailers and
     * recordings, the length comes from the catalog. For channels and programs, it comes from the
     * EPG program times. A channel seek that lands behind the live edge, and a program seek to the
     * live edge of an airing program, reload the stream as a PROGRAM instead of seeking. Every
     * other case ends in a plain ChromecastManager.seekTo.
     */
    public void seekTo(long milliseconds) {
        if (currentSession != null) {
            long seekTime = 0;
            try {
                long duration;
                // CHANNEL and PROGRAM take the else branch, which uses the EPG. Every other type
                // looks up a stored length.
                if (currentSession.getMediaItem() != ContentType.CHANNEL && currentSession.getMediaItem() != ContentType.PROGRAM) {
                    if (currentSession.getMediaItem() == ContentType.MOVIE) {
                        // The session title serves as the content id. onMetadataUpdated compares
                        // it with content ids and sets it from them.
                        PurchasableMedia movieItem = ContentQueryManager.getInstance().getMediaById(currentSession.getTitle());
                        duration = TimeUnit.SECONDS.toMillis(movieItem.getDurationSeconds());
                    } else if (currentSession.getMediaItem() == ContentType.MOVIE_TRAILER) {
                        PurchasableMedia movieItem = ContentQueryManager.getInstance().getMediaById(currentSession.getTitle());
                        // The trailer length is boxed, so intValue unboxes it before the
                        // conversion to milliseconds.
                        duration = TimeUnit.SECONDS.toMillis(movieItem.getTrailerDurationSeconds().intValue());
                    } else if (currentSession.getMediaItem() == ContentType.RECORDING) {
                        RecordingItem recordingItem = RecordingManager.getInstance().getRecordingById(currentSession.getTitle());
                        duration = TimeUnit.SECONDS.toMillis(recordingItem.getDuration());
                    } else {
                        // Any other content type has no known length, so the final clamp pins
                        // every seek to 0.
                        duration = 0L;
                    }
                } else {
                    Program lprogramm;
                    if (currentSession.getMediaItem() == ContentType.CHANNEL) {
                        lprogramm = ContentCategory.getInstance().getLiveProgram(currentSession.getTitle());
                    } else {
                        lprogramm = ContentCategory.getInstance().getProgram(currentSession.getTitle());
                    }

                    // Both the program and the channel's time-shift record are required. Without
                    // either of them the length is 0, and the final clamp sends the seek to 0.
                    if (lprogramm == null || RecordingManager.getInstance().getChannelExpiration(lprogramm.getChannelId()) == null) {
                        Logger.error(TAG, "Program or time-shift info is null!!");
                        duration = 0L;
                    } else {
                        long startTime = lprogramm.getStartTime();
                        long currentDuration;
                        long totalDuration;
                        // A live channel's seekable span runs from the program start to now. A
                        // program that started 600000 ms ago gives 600000 for both values.
                        if (currentSession.getMediaItem() == ContentType.CHANNEL) {
                            currentDuration = System.currentTimeMillis() - startTime;
                            totalDuration = currentDuration;
                        } else {
                            // For a program, the session's duration field appears only in the log
                            // below. An airing program can be seeked up to now. A finished program
                            // can be seeked over its full end-minus-start span.
                            currentDuration = currentSession.getDuration();
                            if (lprogramm.isOnNow()) {
                                totalDuration = System.currentTimeMillis() - startTime;
                            } else {
                                totalDuration = lprogramm.getEndTime() - startTime;
                            }
                        }
                        // Example: an argument of 300 becomes 300000 ms, which fits inside a total
                        // of 600000. An argument of 900 becomes 900000 and is clamped to 600000.
                        seekTime = clampSeekPosition(milliseconds, totalDuration);

                        if (currentSession.getMediaItem() == ContentType.CHANNEL) {

                            // A position behind the live edge reloads the current program as
                            // PROGRAM from that offset. The session id goes in as prepareToPlay's
                            // fourth argument. When no manager exists, the method returns without
                            // seeking.
                            if (seekTime < totalDuration) {
                                try {
                                    if (chromecastManager != null) {
                                        chromecastManager.prepareToPlay(lprogramm.getProgramId(), ContentType.PROGRAM, seekTime, currentSession.getSessionId());
                                        return;
                                    }
                                } catch (Exception e) {
                                    Logger.debug(TAG, e);
                                    seekToProgramPosition(lprogramm, seekTime);
                                }
                                return;
                            }
                        } else if (lprogramm.isOnNow() && seekTime == totalDuration) {
                            seekToProgramPosition(lprogramm, seekTime);
                            return;
                        }

                        Logger.debug(TAG, "Seek time is: " + seekTime + ", total duration is: " + totalDuration + ", current duration is " + currentDuration);
                        // Program seeks that need no reload are clamped again below against this
                        // total.
                        duration = totalDuration;
                    }
                }
                // For the movie, trailer and recording branches, duration was scaled from seconds
                // above. For example, 5400 becomes 5400000 ms.
                seekTime = clampSeekPosition(milliseconds, duration);
            } catch (Exception e) {
                // The seek below then runs to the requested position, without an upper bound.
                Logger.debug(TAG, "Exception occurred in jump to time: ", e);
                seekTime = clampSeekPosition(milliseconds, Long.MAX_VALUE);
            }

            // Does nothing unless the client is connected and a video has loaded.
            if (chromecastManager != null) {
                chromecastManager.seekTo(seekTime);
            }
        } else {
            Logger.debug(TAG, "Can't perform fling. Device status is null");
        }
    }

    /**
     * Looks up the channel's time-shift window off the calling thread. It then restarts the
     * program at the given position, passing the window value as prepareToPlay's fourth argument.
     */
    private void seekToProgramPosition(final Program program, final long position) {
        new AsyncLibraryTask<Long>(new AsyncWork<Long>() {
            @Override
            public Long run() throws Exception {
                // getChannelExpiration must return non-null here. seekTo checks this before it
                // calls this method.
                return (long) RecordingManager.getInstance().getChannelExpiration(program.getChannelId()).getTimeshiftWindow();
            }
        }, new ResponseCallback<Long>() {
            @Override
            public void onSuccess(Long timeshiftSeconds) {
                if (chromecastManager != null) {
                    chromecastManager.prepareToPlay(program.getProgramId(), ContentType.PROGRAM, position, timeshiftSeconds);
                }
            }
        }).execute();
    }

    /**
     * Treats the first argument as seconds and converts it to milliseconds, then clamps it to the
     * range from 0 to duration1, which is in milliseconds. Example: -5 becomes -5000 and then 0.
     * 7200 against 5400000 becomes 5400000. TimeUnit saturates on overflow, so passing
     * Long.MAX_VALUE as duration1 removes the upper bound.
     */
    private long clampSeekPosition(long milliseconds, long duration1) {
        Long seekTime = TimeUnit.SECONDS.toMillis(milliseconds);
        if (seekTime < 0) {
            seekTime = 0L;
        }
        if (seekTime > duration1) {
            seekTime = duration1;
        }
        return seekTime;
    }

    /**
     * Clears the saved session ids and stops playback. The GoogleApiClient connection stays open.
     */
    public void disconnect() {
        if (chromecastManager != null) {
            chromecastManager.disconnectDevice();
        }
    }

    /**
     * Does nothing unless the client is connected and a video has loaded.
     */
    public void pause() {
        if (chromecastManager != null) {
            chromecastManager.pause();
        }

    }

    public void play() {
        if (chromecastManager != null) {
            chromecastManager.play();
        }
    }

    /**
     * Calls each listener on the calling thread, in the order the listeners were added.
     */
    public void notifyState(DeviceState state) {
        if (activeListeners == null) {
            return;
        }

        for (DeviceListener l : activeListeners) {
            l.onStateChanged(state);
        }
    }

    /**
     * Passes the same DevicePlayback object to every listener, so a listener that changes it
     * affects the listeners after it.
     */
    public void notifySession(DevicePlayback session) {
        if (activeListeners == null) {
            return;
        }
        for (DeviceListener l : activeListeners) {
            l.onPlaybackChanged(session);
        }
    }

    /**
     * Joins the middleware address and the command path from configuration, then fills in the
     * placeholders. Example: region 7 and user 99 turn "{regionId}" into "7" and "{userId}" into
     * "99".
     */
    private String buildCommandUrl(User user) {
        ConfigurationStore config = ConfigurationManager.getInstance();
        String domain = config.get("local.MIDDLEWARE_ADDRESS", String.class);
        String commandUrl = config.get("local.COMMAND_INVOKE_URL", String.class);

        return (domain + commandUrl)
                .replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getUserId()));
    }

    /**
     * When the manager is missing, this tries to create it again. initManager only starts an
     * AsyncLibraryTask, though, and the manager is assigned in that task's callback, so if it is
     * still null the method returns an empty list.
     */
    public List<UserDevice> getDevices() {
        if (chromecastManager == null) {
            initManager();
        }
        if (chromecastManager != null) {
            return chromecastManager.getChromecastDevices();
        }
        return new ArrayList<>();
    }

    /**
     * Needs a selected route, because it dereferences currentSession without checking for null.
     */
    public String getCurrentDeviceId() {
        return currentSession.getTitle();
    }

    /**
     * Called with positions that the receiver sends on the custom namespace. The position is
     * stored in the session's duration field and broadcast, unless the app is paused.
     */
    protected void updatePosition(long position) {
        if (!paused) {
            currentSession.setDuration(position);
            notifySession(currentSession);
        }
    }

    /**
     * Shuts down the inner manager, which stops playback, disconnects the client and removes the
     * router callback. The field is then cleared so that getDevices and initManager will build a
     * new manager.
     */
    private void shutdownManager() {
        Logger.debug(TAG, "shutdownChromecastManager");

        if (chromecastManager != null) {
            chromecastManager.shutdown();
        }
        chromecastManager = null;
    }

    /**
     * Replaces any existing manager. The current device is resolved in the background, and a
     * ChromecastManager is built only when that device is neither STB nor ANDROID_STB. If the
     * lookup fails, the manager stays null and the failure is only logged.
     */
    private void initManager() {
        if (chromecastManager != null) {
            this.shutdownManager();
        }

        new AsyncLibraryTask<UserDevice>(new AsyncWork<UserDevice>() {
            @Override
            public UserDevice run() throws Exception {
                return DeviceManager.getInstance().getCurrentDevice();
            }
        }, new ResponseCallback<UserDevice>() {
            @Override
            public void onSuccess(UserDevice currentDevice) {
                if (currentDevice.getConsumerType() == DeviceKind.ANDROID_STB || currentDevice.getConsumerType() == DeviceKind.STB) {
                    Logger.debug(TAG, "will not create chromecast manager on non-STB device");
                } else {
                    // The callback runs later, so this check keeps it from replacing a manager
                    // that was set in the meantime.
                    if (chromecastManager == null) {
                        chromecastManager = new ChromecastManager(InitializationManager.getInstance().getContext());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.debug(TAG, "Cannot inif chromecast manager because cannot determin current device!", t);
            }
        }).execute();
    }

    /**
     * Maps the theme value "feature-fling" to a bitmask of DeviceType values: 1 gives both STB
     * kinds, 2 gives Cast, and 3 gives all three. A missing or non-numeric value fails parsing and
     * leaves 0, and 0 or any other number gives 0.
     */
    public int getFeatureFlags() {
        int feature = 0;
        try {
            feature = Integer.parseInt(
                    ThemeManager.getInstance().getValue("feature-fling", String.class));
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
        switch (feature) {
            case 1:
                feature = DeviceType.ANDROID_STB.value() | DeviceType.STB.value();
                break;
            case 2:
                feature = DeviceType.CAST.value();
                break;
            case 3:
                feature = DeviceType.CAST.value() | DeviceType.STB.value() | DeviceType.ANDROID_STB.value();
                break;
            default:
                feature = 0;
                break;
        }
        return feature;
    }

    /**
     * Receives the receiver's playback position on a custom namespace as a decimal string. The
     * message is ignored while the last known player state is BUFFERING, which includes the time
     * just after a seek. A non-numeric message makes parseLong throw NumberFormatException, which
     * this method does not catch.
     */
    class CastMessageListener implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            if (lastPlayerStatus != MediaStatus.PLAYER_STATE_BUFFERING) {
                long value = Long.parseLong(message);
                FlingManager.this.updatePosition(value);
            }
        }

        /**
         * onConnected registers this listener on the namespace returned here.
         */
        public String getNamespace() {
            return "urn:x-cast:tv.example.casting";
        }
    }

    private class ChromecastManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, EventListener {
        /**
         * 2 is the normal mode. reconnectRoute sets 1 while it rejoins a saved session, and
         * onConnected puts it back to 2. onConnected joins the running receiver application
         * instead of launching it only when the mode is 5.
         */
        protected int connectionMode = 2;
        private String logTag = "ChromecastManager";
        private GoogleApiClient apiClient;
        private CastMessageListener sessionListener;
        private RemoteMediaPlayer remoteMediaPlayer;
        private CastDevice castDevice;
        private Cast.Listener castClientListener;
        /**
         * One-slot handoff that playOnRoute creates while it waits for a new route.
         * onApplicationStatusChanged and the status request in reconnectChannels each put true
         * into it. While it is null, those callbacks leave the waiting logic alone.
         */
        private BlockingQueue<Object> resultQueue = null;
        private String playerId = null;
        /**
         * Set when a load succeeds and cleared by teardown. seekTo, play, pause and stop act only
         * while it is true.
         */
        private boolean videoLoaded;
        private boolean appLaunched = false;
        private boolean reconnecting = false;
        private boolean loading = false;
        private MediaRouter mediaRouter;
        private MediaRouter.RouteInfo selectedRoute;
        private boolean ready = false;
        /**
         * The only bus events this manager subscribes to. onEvent turns them into the outer paused
         * flag.
         */
        private EventType[] eventTypes = {EventType.APPLICATION_PAUSED, EventType.APPLICATION_RESUMED};
        private MediaRouteSelector routeSelector;
        private MediaRouter.Callback routeCallback;
        private Context context;
        /**
         * The most recent playOnRoute request. onConnected replays it after the receiver
         * application is launched fresh.
         */
        private DeviceSession pendingRequest;
        /**
         * Sources still to be tried after a failed load. handlePlayRequest fills it, and
         * startVideo's result callback takes one source from it per retry.
         */
        private Queue<MediaResource> pendingQueue;
        /**
         * Keys are the hashCode of castDevice.getDeviceId(), the same value buildDevice uses as the
         * UserDevice id. This is how playOnRoute finds the route from device.getId().
         */
        private HashMap<Long, MediaRouter.RouteInfo> routeInfos;
        /**
         * Holds "route-id", "session-id" and "ssid" for the current Cast session.
         * canRestoreSession and reconnectRoute read them back.
         */
        private final SharedPreferences prefs;

        /**
         * Preferences are set up before the router is registered, because later callbacks write to
         * prefs. The pause and resume subscription comes last.
         */
        private ChromecastManager(Context context) {
            Logger.debug(logTag, "creating ChromecastManager");
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            registerMediaRouter(context);

            EventBus.getInstance().register(this, true, eventTypes);
        }

        /**
         * Reads the receiver application id from configuration on first use and caches it. The
         * route selector category and the launch and join calls all use this id.
         */
        private String getPlayerId() {

            if (playerId == null) {
                playerId = ConfigurationManager.getInstance().get("local.CHROMECAST_PLAYER_ID", String.class);
            }
            return playerId;
        }

        /**
         * Builds a selector for Cast routes of the configured receiver application and registers
         * callbacks for it. Discovery starts in passive REQUEST_DISCOVERY mode, and
         * getChromecastDevices switches to an active scan for a while.
         */
        private void registerMediaRouter(Context context) {
            Logger.debug(logTag, "registerMediaRouter");
            this.context = context;

            mediaRouter = MediaRouter.getInstance(context);

            routeSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(getPlayerId())).build();
            routeCallback = new MediaRouter.Callback() {

                // Selecting a route starts a new session: listeners receive a fresh DevicePlayback
                // with the route name, then CONNECTING. The Cast listener and media player are
                // built before launchReceiver, because launchReceiver and onConnected both use
                // them. Without a CastDevice in the route extras, nothing connects.
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                    Logger.debug(logTag, String.format("onRouteSelected callback : %s %s %s", router.getSelectedRoute().getName(), route.getName(), route.toString()));

                    FlingManager.this.currentSession = new DevicePlayback();
                    FlingManager.this.notifySession(FlingManager.this.currentSession.setLabel(route.getName()));

                    FlingManager.this.notifyState(DeviceState.CONNECTING);

                    setSelectedRoute(route);
                    initCastClientListener();
                    initRemoteMediaPlayer();

                    castDevice = CastDevice.getFromBundle(route.getExtras());
                    if (castDevice != null) {
                        Logger.debug(logTag, "onRouteSelected device not null");
                        launchReceiver();
                    } else {
                        Logger.debug(logTag, "onRouteSelected device IS null");
                    }
                }

                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                    try {
                        // Only the route that is currently selected is stored and announced with
                        // CAST_DEVICE_ADDED. Other new routes are only logged. A route without a
                        // CastDevice throws at getDeviceId, and the catch below absorbs that.
                        if (mediaRouter != null && mediaRouter.getSelectedRoute() != null && mediaRouter.getSelectedRoute().getId().equalsIgnoreCase(route.getId())) {
                            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                            // The key is the hash of the Cast device id, the same value
                            // buildDevice uses as the UserDevice id.
                            long deviceId = castDevice.getDeviceId().hashCode();
                            routeInfos.put(deviceId, route);

                            Logger.debug(logTag, "Device " + route.getName() + "  " + deviceId + ", to which we are connected, added.");
                            EventBus.getInstance().dispatch(EventType.CAST_DEVICE_ADDED, new CastDeviceEvent(deviceId, true));
                        } else {
                            Logger.debug(logTag, String.format("Possible cast device added: %s %s", router.getSelectedRoute().getName(), route.getName()));
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "Something went wrong while trying to determine cast device (" + route.getName() + ")... " + e.getMessage());
                    }
                }

                @Override
                public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                    // Each of the three guards returns early, so getFromBundle is known to be
                    // non-null below.
                    if (route == null) {
                        Logger.warn(logTag, "onRouteRemoved route is null");
                        return;
                    }

                    if (route.getExtras() == null) {
                        Logger.warn(logTag, "onRouteRemoved route extras is null");
                        return;
                    }

                    if (CastDevice.getFromBundle(route.getExtras()) == null) {
                        Logger.warn(logTag, "onRouteRemoved getFromBundle route extras is null");
                        return;
                    }

                    CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                    long deviceId = castDevice.getDeviceId().hashCode();

                    if (mediaRouter != null && mediaRouter.getSelectedRoute() != null && mediaRouter.getSelectedRoute().getId().equalsIgnoreCase(route.getId())) {
                        Logger.debug(logTag, "Device " + route.getName() + ", " + deviceId + ", to which we were connected, was removed.");
                    } else {
                        Logger.debug(logTag, String.format("Cast device removed: %s", route.getName()));
                    }
                    // Any removed Cast route is dropped from the map and announced with
                    // CAST_DEVICE_REMOVED, whether or not it was the selected route.
                    if (routeInfos != null) {
                        routeInfos.remove(Long.valueOf(deviceId));

                        EventBus.getInstance().dispatch(EventType.CAST_DEVICE_REMOVED, new CastDeviceEvent(Long.valueOf(deviceId), false));
                    }
                }

                @Override
                public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                    // Clears the remembered route and releases the Cast connection whenever a Cast
                    // route stops being selected.
                    Logger.debug(logTag, String.format("Cast device unselected: %s %s", router.getSelectedRoute().getName(), route.getName()));
                    setSelectedRoute(null);
                    teardown();
                }

            };
            // REQUEST_DISCOVERY keeps a passive scan running, so that onRouteAdded and
            // onRouteRemoved keep firing for the selector.
            mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            routeInfos = new HashMap<>();
        }

        /**
         * The order matters: the session is stopped and forgotten first, then the connection is
         * torn down, and then the router callback is removed so no later route events reach this
         * manager.
         */
        public void shutdown() {
            Logger.debug(logTag, "shutdown");
            disconnectDevice();
            teardown();

            mediaRouter.removeCallback(routeCallback);
        }

        /**
         * Synchronized, so only one caller at a time can wait on resultQueue. The device id has to
         * be a key made by buildDevice, or no route is found and the method returns false. If the
         * route's device is the one already connected, the content plays at once. Otherwise the
         * route is selected on the main thread, and this thread waits up to 30 seconds for the
         * launch to be confirmed. Called on the main thread, the posted selectRoute could not run
         * until the wait had ended.
         */
        public synchronized boolean playOnRoute(final String contentId, final ContentType contentType, final Long seekPosition, UserDevice device, Long durationSeconds) {

            final MediaRouter.RouteInfo route = routeInfos.get(device.getId());
            // Saved before the route is selected, so onConnected can replay it after a fresh
            // receiver launch.
            pendingRequest = new DeviceSession(contentId, contentType, seekPosition, durationSeconds);

            if (route != null) {
                if (castDevice != null && CastDevice.getFromBundle(route.getExtras()) != null && castDevice.getDeviceId().equals(CastDevice.getFromBundle(route.getExtras()).getDeviceId())) {
                    Logger.debug(logTag, "Route already initialized");
                    return prepareToPlay(contentId, contentType, seekPosition, durationSeconds);
                } else {
                    // The queue has to exist before selectRoute is posted, because the connection
                    // callbacks only report success into a non-null queue.
                    resultQueue = new ArrayBlockingQueue<>(1);
                    Logger.debug(logTag, "Route not initialized");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mediaRouter.selectRoute(route);
                        }
                    });
                }
                try {
                    // poll returns null on timeout, which counts as failure. Clearing the field
                    // stops callbacks that arrive late from reporting into an old queue.
                    Boolean processSuccesssful = (Boolean) resultQueue.poll(30, TimeUnit.SECONDS);
                    resultQueue = null;
                    if (processSuccesssful != null && processSuccesssful) {
                        return true;
                    } else {
                        Logger.debug(logTag, "Route wasn't selected successfully...");
                        return false;
                    }
                } catch (InterruptedException e1) {
                    Logger.error(e1.getMessage());
                    return false;
                }


            } else {
                Logger.debug(logTag, "RouteInfo is null.");
                return false;
            }
        }

        /**
         * Returns routes from the cache while the last refresh is less than 5 minutes old.
         * Otherwise it clears the cache, runs an active scan for about 4 seconds, rebuilds the
         * cache from the router's matching routes, and hands the list back through a one-slot
         * queue. The caller waits up to 5 seconds, so the scan result has about a 1-second margin.
         * An empty list comes back on timeout or interrupt.
         */
        public List<UserDevice> getChromecastDevices() {
            final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
            if (!FlingManager.this.isDeviceListStale()) {
                Logger.debug(logTag, "Returning cached chromecast devices");
                List<UserDevice> list = new ArrayList<>();
                for (Long id : routeInfos.keySet()) {
                    list.add(this.buildDevice(routeInfos.get(id)));
                }
                return list;
            }
            Logger.debug(logTag, "Refreshing chromecast devices");
            if (FlingManager.this.lastRefreshTime != 0) {
                Logger.debug(logTag, String.format("Last refresh done %d ms ago", Clock.currentTimeMillis() - FlingManager.this.lastRefreshTime));
            }
            // The refresh time is stamped before the scan finishes. Any call within the next 5
            // minutes therefore reads the map as it stands, even while that map is still being
            // refilled.
            FlingManager.this.lastRefreshTime = Clock.currentTimeMillis();
            Logger.debug(logTag, "getChromecastDevices forcing device list refresh!");

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The clear and the switch to an active scan run on the main thread.
                    routeInfos.clear();
                    mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                }
            });

            // this work just waits for 4 seconds
            new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    try {
                        Thread.sleep(4000);
                    } catch (Exception ex) {
                        Logger.debug(logTag, ex);
                    }
                    return true;
                }
            }, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean answer) {
                    // Success goes through onDiscoveryWaitDone into onFailure(null). Both outcomes
                    // therefore gather routes the same way.
                    onDiscoveryWaitDone(answer);
                }
                public void onDiscoveryWaitDone(Boolean answer) {
                    onFailure(null);
                }
                @Override
                public void onFailure(Throwable throwable) {
                    List<UserDevice> devices = new ArrayList<>();
                    // Registering the callback again with REQUEST_DISCOVERY ends the active scan
                    // that was started above.
                    mediaRouter.removeCallback(routeCallback);
                    mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                    int routeCount = mediaRouter.getRoutes().size();
                    if (routeCount > 0) {

                        for (int i = 0; i < routeCount; i++) {
                            MediaRouter.RouteInfo routeInfo = mediaRouter.getRoutes().get(i);
                            Logger.debug(logTag, "Inspecting " + routeInfo.getName());

                            // Only routes matching the selector for the configured receiver
                            // application count. buildDevice throws for a route without a
                            // CastDevice, and the catch skips that route.
                            if (routeInfo.matchesSelector(routeSelector)) {
                                try {
                                    UserDevice userDevice = buildDevice(routeInfo);
                                    routeInfos.put(userDevice.getId(), routeInfo);
                                    Logger.debug(logTag, "Adding " + routeInfo.getName());

                                    devices.add(userDevice);
                                } catch (Exception e2) {
                                    Logger.error(logTag, "Something went wrong while trying to determine found cast device (" + routeInfo.getName() + ")... " + e2.getMessage());
                                }
                            }
                        }
                    }
                    Logger.debug(logTag, "queue 2 size: " + devices.size());
                    queue.add(devices);

                }
            }).execute();
            // try to get the current ArrayList of devices, waiting for a maximum of 5 seconds
            try {
                // The list is created only in the callback, so anything else that shows up is
                // treated as failure. A result that arrives after the timeout stays in this local
                // queue and is dropped.
                Object arrayList = queue.poll(5, TimeUnit.SECONDS);
                if (arrayList instanceof ArrayList) {
                    List<UserDevice> devices = (ArrayList<UserDevice>) arrayList;
                    Logger.debug(logTag, "getChromecastDevices returns number of chromecast devices:" + devices.size());
                    return devices;
                }
            } catch (InterruptedException e) {
                Logger.debug(logTag, e);
            }
            // something went wrong, and since this method must return something, we return an empty list
            Logger.debug(logTag, "getChromecastDevices returns 0 devices:");
            return new ArrayList<>();
        }

        /**
         * setVolume checks this value before acting, and onConnected saves its id as "route-id".
         */
        private void setSelectedRoute(MediaRouter.RouteInfo selectedRoute) {
            this.selectedRoute = selectedRoute;
        }

        /**
         * The id is the hashCode of castDevice.getDeviceId(). A route without a CastDevice throws
         * NullPointerException, and the callers catch it.
         */
        private UserDevice buildDevice(MediaRouter.RouteInfo route) {
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            return new UserDevice(castDevice.getDeviceId().hashCode(), DeviceKind.CHROMECAST, route.getName(), route.getDescription());
        }

        /**
         * The listener fires on Cast application events for the connected device. It confirms a
         * pending playOnRoute once the receiver reports it is ready, mirrors device volume into
         * the session, and tears down when the application disconnects.
         */
        private void initCastClientListener() {
            Logger.debug(logTag, "initCastClientListener");
            castClientListener = new Cast.Listener() {
                @Override
                public void onApplicationStatusChanged() {
                    try {
                        if (apiClient != null && apiClient.isConnected()) {
                            Logger.debug(logTag, "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(apiClient));
                            // Only acts while playOnRoute is waiting. In that case listeners hear
                            // CONNECTED_IDLE and the waiting thread is released. If
                            // reconnectChannels has already filled the one-slot queue, add throws
                            // IllegalStateException, and the catch below absorbs it.
                            if (Cast.CastApi.getApplicationStatus(apiClient) != null && Cast.CastApi.getApplicationStatus(apiClient).equals("Ready To Cast") && resultQueue != null) {
                                FlingManager.this.notifyState(DeviceState.CONNECTED_IDLE);
                                resultQueue.add(true);
                            }
                        }
                    } catch (Exception e) {
                        Logger.debug(logTag, e);
                    }
                }

                @Override
                public void onVolumeChanged() {
                    if (isConnected()) {
                        try {
                            if (FlingManager.this.currentSession == null) {
                                Logger.error(logTag, "Device status is null!");
                            } else {
                                // The Cast API reports volume as a double, and the session stores
                                // it as a float.
                                FlingManager.this.currentSession.setVolume((float) Cast.CastApi.getVolume(apiClient));
                            }
                        } catch (IllegalStateException e) {
                            Logger.debug(logTag, e);
                        }
                        FlingManager.this.notifySession(FlingManager.this.currentSession);
                    }
                }

                @Override
                public void onApplicationDisconnected(int statusCode) {
                    Logger.debug(logTag, "onApplicationDisconnected with error code: " + statusCode);
                    // Listeners hear DISCONNECTED before cleanup, which also returns the router to
                    // the default route.
                    FlingManager.this.notifyState(DeviceState.DISCONNECTED);
                    teardown();

                }
            };
        }

        /**
         * Releases the Cast connection: it unregisters the media channel if the application was
         * launched, disconnects and drops the client, and forgets the device and the loaded state.
         * Selecting the default route runs last, outside the try, so the router leaves the Cast
         * route even when cleanup throws. The saved session ids in preferences are left alone.
         */
        private void teardown() {
            Logger.debug(logTag, "Teardown");
            try {
                if (apiClient != null) {
                    if (appLaunched) {
                        try {
                            if (remoteMediaPlayer != null) {
                                // Only the media channel callback is removed here, and
                                // remoteMediaPlayer is cleared only on this path.
                                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace());
                                remoteMediaPlayer = null;
                            }
                        } catch (IOException e) {
                            Logger.error(logTag, "Exception while removing application " + e);
                        }
                        appLaunched = false;
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                    }
                    apiClient = null;
                }
                castDevice = null;
                videoLoaded = false;
            } catch (Exception e) {
                Logger.debug(logTag, e);
            }

            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        }

        /**
         * Needs castDevice to be set. A new GoogleApiClient with the Cast API for that device
         * replaces any connected one, and connect returns at once. The outcome arrives later in
         * onConnected or onConnectionFailed.
         */
        private void launchReceiver() {
            Logger.debug(logTag, "Launching receiver");

            if (castClientListener == null) {
                initCastClientListener();
            }

            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(castDevice, castClientListener);
            if (isConnected()) {
                apiClient.disconnect();
            }
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);

            apiClient = builder
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
            apiClient.connect();
        }

        /**
         * Each route selection gets a new RemoteMediaPlayer. Its status listener translates
         * receiver player states into DeviceState notifications, and its metadata listener keeps
         * the session's item in step with what the receiver is playing.
         */
        private void initRemoteMediaPlayer() {
            Logger.debug(logTag, "initRemoteMediaPlayer");
            remoteMediaPlayer = new RemoteMediaPlayer();
            remoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                @Override
                public void onStatusUpdated() {
                    MediaStatus playerStatus = remoteMediaPlayer.getMediaStatus();
                    // Only a change from lastPlayerStatus is reported. After seekTo stores
                    // BUFFERING, a real buffering update therefore produces no notification.
                    if (playerStatus != null && playerStatus.getPlayerState() != lastPlayerStatus) {
                        lastPlayerStatus = playerStatus.getPlayerState();
                        Logger.debug(logTag, "Previous player status: " + lastPlayerStatus + ", current status: " + playerStatus.getPlayerState());
                        switch (playerStatus.getPlayerState()) {
                            case MediaStatus.PLAYER_STATE_IDLE:
                                FlingManager.this.notifyState(DeviceState.CONNECTED_IDLE);
                                break;
                            case MediaStatus.PLAYER_STATE_PLAYING:
                                FlingManager.this.notifyState(DeviceState.PLAYING);
                                break;
                            case MediaStatus.PLAYER_STATE_PAUSED:
                                FlingManager.this.notifyState(DeviceState.PAUSED);
                                break;
                            // Buffering is reported to listeners as PAUSED. There is no separate
                            // buffering state.
                            case MediaStatus.PLAYER_STATE_BUFFERING:
                                FlingManager.this.notifyState(DeviceState.PAUSED);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

            remoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                                    @Override
                                    public void onMetadataUpdated() {
                                        Logger.debug(logTag, "MediaControlChannel onMetadataUpdated");

                                        MediaInfo mediaInfo = remoteMediaPlayer.getMediaInfo();
                                        if (mediaInfo != null) {
                                            String title = null;
                                            String studio = null;
                                            Uri url = null;
                                            MediaMetadata metadata = mediaInfo.getMetadata();

                                            if (metadata != null) {
                                                // Get the Title and Subtitle according to the metadata hints
                                                title = metadata.getString(MediaMetadata.KEY_TITLE);
                                                studio = metadata.getString(MediaMetadata.KEY_ARTIST);
                                                if (studio == null) {
                                                    studio = metadata.getString(MediaMetadata.KEY_STUDIO);
                                                }

                                                List<WebImage> imageUrl = metadata.getImages();
                                                if (imageUrl != null && !imageUrl.isEmpty()) {
                                                    url = imageUrl.get(0).getUrl();
                                                }
                                            }
                                            Logger.debug(logTag, "Media info -> " + title + " " + studio + ", image url: " + url);

                                            // Use custom data hints to get info about what is playing
                                            JSONObject customData = mediaInfo.getCustomData();
                                            if (customData != null) {
                                                try {
                                                    String contentId = customData.getString("content_id");
                                                    int contentTypeCode = customData.getInt("content_type");
                                                    ContentType type = toMediaType(contentTypeCode);
                                                    Logger.debug(logTag, "Custom data: " + type + ", " + contentId);

                                                    // Needs currentSession and its title to be non-null.
                                                    if (!FlingManager.this.currentSession.getTitle().equals(contentId)) {
                                                        FlingManager.this.currentSession.setItem(contentId, type);
                                                        notifySession(FlingManager.this.currentSession);
                                                    }

                                                } catch (JSONException e) {
                                                    Logger.debug(logTag, e);
                                                }
                                            }
                                        }
                                    }
                                }

            );

        }


        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Logger.debug(logTag, "OnConnectionFailed called");
            teardown();
        }

        @Override
        public void onConnected(Bundle hint) {
            Logger.debug(logTag, "onConnected called");
            if (reconnecting) {
                reconnecting = false;
                reconnectChannels(hint);
            } else {
                if (apiClient == null) {
                    // Resume failed
                    Logger.debug(logTag, "something wrong, api client is null! " + hint);
                }
                // When the client is not connected, a restore attempt that was running in mode 1
                // is put back to normal mode and nothing is launched.
                if (!isConnected()) {
                    if (connectionMode == 1) {
                        setConnectionMode(2);
                    }
                    return;
                }
                notifyState(DeviceState.CONNECTED);

                try {
                    if (connectionMode == 5) {
                        Cast.CastApi.joinApplication(apiClient, getPlayerId()).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                result.getStatus();
                            }
                        });
                    } else {
                        Cast.CastApi.launchApplication(apiClient, getPlayerId(), false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                Status status = result.getStatus();
                                Logger.debug(logTag, "result: " + result.getStatus().getStatusCode() + " status.isSuccess() " + status.isSuccess());
                                if (status.isSuccess()) {

                                    Logger.debug(logTag, "Connected to: " + result.getApplicationMetadata().getName());
                                    String applicationStatus = result.getApplicationStatus();
                                    boolean wasLaunched = result.getWasLaunched();
                                    Logger.debug(logTag, "Application status " + applicationStatus);
                                    Logger.debug(logTag, "Was launched " + wasLaunched);
                                    // A fresh launch with no request to replay has nothing to
                                    // play. The manager shuts itself down, forgets the saved
                                    // session and reports DISCONNECTED.
                                    if (wasLaunched) {
                                        if (pendingRequest == null) {
                                            shutdown();
                                            clearSessionPrefs();
                                            FlingManager.this.notifyState(DeviceState.DISCONNECTED);
                                            return;
                                        }
                                        prepareToPlay(pendingRequest.getName(), pendingRequest.getMediaType(), pendingRequest.getId(), pendingRequest.getTimestamp());
                                    } else {
                                        Logger.debug(logTag, "Connect on sync mode!!!");
                                        // The application was already running, so this connection
                                        // joined an existing session. In restore mode, listeners
                                        // are told JOINED.
                                        if (connectionMode == 1) {
                                            setConnectionMode(2);
                                            FlingManager.this.notifyState(DeviceState.JOINED);
                                        }
                                    }
                                    // selectedRoute was set in onRouteSelected. These ids allow
                                    // restoreSession to reconnect later, but only from the same
                                    // Wi-Fi network.
                                    prefs.edit().putString("route-id", selectedRoute.getId()).apply();
                                    prefs.edit().putString("session-id", result.getSessionId()).apply();
                                    prefs.edit().putString("ssid", getWifiSsid()).apply();

                                    // teardown unregisters the media channel only once this flag
                                    // is set.
                                    appLaunched = true;

                                    sessionListener = new CastMessageListener();
                                    try {
                                        // Registers the channel that carries positions into
                                        // CastMessageListener, then the media control channel. An
                                        // IOException is logged, and the code continues with
                                        // reconnectChannels.
                                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, sessionListener.getNamespace(), sessionListener);
                                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
                                    } catch (IOException e) {
                                        Logger.debug(logTag, e);
                                    }

                                    reconnectChannels(null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.debug(logTag, e);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Logger.debug(logTag, "onConnectionSuspended " + cause);
            reconnecting = true;

        }

        /**
         * Returns the SSID string exactly as WifiInfo reports it, or null. canRestoreSession
         * compares it with the stored value.
         */
        private String getWifiSsid() {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getSSID();
            } else {
                return null;
            }
        }

        /**
         * When the hint says the receiver application has stopped, the connection is torn down.
         * Otherwise the media channel is registered again. If the client is still connected, a
         * status request goes out, and its success releases a waiting playOnRoute and reports
         * CONNECTED. Without a connection or a player, the connection is torn down.
         */
        private void reconnectChannels(Bundle hint) {
            Logger.debug(logTag, "reconnectChannels " + (hint != null ? hint.toString() : "null"));
            if ((hint != null) && hint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {

                Logger.error(logTag, "App is no longer running");
                teardown();
            } else {
                // Re-create the custom message channel
                try {
                    Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
                } catch (Exception e) {
                    Logger.debug(logTag, e);
                }
            }
            if (isConnected() && remoteMediaPlayer != null) {
                remoteMediaPlayer.requestStatus(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                        Status status = result.getStatus();
                        if (!status.isSuccess()) {
                            Logger.error(logTag, "Failed to request status.");
                        } else {
                            Logger.debug(logTag, "onResult: " + result.getStatus() + " " + result.getCustomData());
                            if (resultQueue != null) {
                                resultQueue.add(true);
                                FlingManager.this.notifyState(DeviceState.CONNECTED);
                            }
                        }
                    }
                });
            } else {
                teardown();
            }
        }

        /**
         * Returns true at once. The real work runs in an AsyncLibraryTask: it prepares the stream
         * sources and collects the title, subtitle, image and duration for the content type. The
         * callback then loads the first valid source. Nothing plays when the task returns null,
         * which happens for a missing movie or recording, for a channel with neither a program nor
         * channel data, or when no source prepares. The fourth argument only passes through into
         * PlayRequest.seekPosition.
         */
        private boolean prepareToPlay(final String contentId, final ContentType contentType, final Long startPosition, final Long seekPosition) {
            Logger.debug(logTag, "prepareToPlay Content id:" + contentId + " , contentType: " + contentType +", seekPosition: "+startPosition);
            new AsyncLibraryTask<PlayRequest>(new AsyncWork<PlayRequest>() {

                @Override
                public PlayRequest run() throws Exception {
                    List<MediaResource> sources = MediaResourceManager.getInstance().getMediaResources(contentType, contentId, false);
                    String title = "";
                    String subtitle = "";
                    String imageUrl = "";
                    long duration = 0L;

                    // The field is reset here, and handlePlayRequest later replaces it with the
                    // queue of valid sources.
                    pendingQueue = new LinkedList<>();
                    Queue<MediaResource> validSources = new LinkedList<>();

                    if(sources!=null && !sources.isEmpty()) {
                        // Every source is removed from the returned list once it has been checked.
                        // Sources whose prepare does not throw are kept in their original order.
                        // Example: with three sources where the second one's prepare throws, the
                        // first and third are kept.
                        for (Iterator<MediaResource> iterator = sources.iterator(); iterator.hasNext(); ) {
                            MediaResource resource = iterator.next();
                            try {
                                if (resource.isPrepareRequired()) {
                                    resource.prepare();
                                }
                                validSources.add(resource);
                            } catch (Exception e) {
                                Logger.debug(logTag, "Exception occurred on prepare stream: ", e);
                            }
                            iterator.remove();
                        }
                    }
                    // For a channel, the current EPG program gives the length (end minus start),
                    // the masked title and the image, and the channel name becomes the subtitle.
                    // With no program, the channel name and description are used instead.
                    if (contentType == ContentType.CHANNEL) {
                        Channel newValue = null;
                        try {
                            newValue = ContentManager.getInstance().getChannel(contentId);
                        } catch (Exception e) {
                            Logger.debug(logTag, e);
                        }
                        Program program = null;
                        try {
                            program = ContentCategory.getInstance().getLiveProgram(contentId);
                        } catch (Exception e) {
                            Logger.debug(logTag, e);
                        }

                        if (program != null) {
                            long start = program.getStartTime();
                            duration = program.getEndTime() - start;
                            title = ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId());
                            imageUrl = program.getImageUrl();
                            if (newValue != null) {
                                subtitle = newValue.getName();
                            }
                        } else if (newValue != null) {
                            title = newValue.getName();
                            imageUrl = newValue.getDescription();
                        } else {
                            return null;
                        }
                    } else if (contentType == ContentType.PROGRAM) {
                        Program program = null;
                        try {
                            program = ContentCategory.getInstance().getProgram(contentId);
                        } catch (Exception e) {
                            Logger.debug(logTag, e);
                        }
                        RecordingItem recording = null;
                        try {
                            recording = RecordingManager.getInstance().getRecordingForProgram(contentId);
                        } catch (Exception e) {
                            Logger.debug(logTag, e);
                        }
                        // For a program, the length is set only when the program has a recording.
                        // Otherwise it stays 0, and any positive start offset falls back to 0
                        // below.
                        if (recording != null) {
                            duration = recording.getEnd().getTime() - recording.getStart().getTime();
                            //need to get channel name for subtitle
                            try {
                                // Looks the program up again to find its channel, which only
                                // supplies the subtitle. Any failure leaves the subtitle empty.
                                Program recordedProgram = ContentCategory.getInstance().getProgram(contentId);
                                Channel channel = ContentManager.getInstance().getChannel(recordedProgram.getChannelId());
                                subtitle = channel.getName();
                            } catch (Exception e) {
                                Logger.debug(logTag, e);
                            }
                        }

                        if (program != null) {
                            imageUrl = program.getImageUrl();
                            title = ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId());
                        }
                    } else if (contentType == ContentType.MOVIE) {
                        PurchasableMedia movie = null;
                        try {
                            movie = ContentQueryManager.getInstance().getMediaById(contentId);
                        } catch (Exception e) {
                            Logger.debug(logTag, e);
                        }

                        if (movie != null) {
                            title = ParentalControl.maskIfLocked(movie.getTitle(), movie);
                            imageUrl = movie.getPoster();
                            // The catalog value is stored as it is and becomes the bound for the
                            // start position below.
                            duration = movie.getDurationSeconds();
                        } else {
                            Logger.debug(logTag, "Movie is null");
                            return null;
                        }
                    } else if (contentType == ContentType.RECORDING) {
                        RecordingItem recording = null;

                        try {
                            recording = RecordingManager.getInstance().getRecordingById(contentId);
                        } catch (Exception e) {
                            Logger.debug(logTag, e);
                        }

                        // For a recording, the image comes from its program first and from the
                        // channel description second. The masked recording title is used for both
                        // the title and the subtitle.
                        if (recording != null) {
                            title = ParentalControl.maskIfLocked(recording.getTitle(), recording, recording.getChannelId());
                            if(recording.getProgramId() != null) {
                                Program program = null;
                                try {
                                    program = ContentCategory.getInstance().getProgram(recording.getProgramId());
                                } catch (Exception e) {
                                    Logger.debug(logTag, e);
                                }
                                if (program != null) {
                                    imageUrl = program.getImageUrl();
                                }

                            }
                            if (recording.getChannelId() != null) {
                                Channel channel = null;
                                try {
                                    channel = ContentManager.getInstance().getChannel(recording.getChannelId());
                                } catch (Exception e) {
                                    Logger.debug(logTag, e);
                                }

                                if (imageUrl.isEmpty() && channel != null) {
                                    imageUrl = channel.getDescription();
                                }
                                subtitle = ParentalControl.maskIfLocked(recording.getTitle(), recording, recording.getChannelId());
                            }
                            duration = recording.getDuration();
                        } else {
                            Logger.debug(logTag, "Recording is null");
                            return null;
                        }
                    }
                    if (validSources.isEmpty()) {
                        Logger.error(logTag, "Cannot fling content to chromecast! No valid SRC found!");
                        return null;
                    }
                    // Unboxing startPosition throws NullPointerException on null; flingContent and play
                    // replace a null seek with 0 before it gets here. For channels
                    // and programs, duration is end minus start; for movies and recordings it is
                    // the catalog or recording value. A start beyond it becomes 0.
                    long finalSeekPosition = startPosition;
                    // Example: a start of 7200000 against a length of 5400000 gives 0. A start
                    // equal to the length is kept.
                    if( startPosition > duration) {
                        finalSeekPosition = 0L;
                    }
                    return new PlayRequest(contentId, contentType, validSources, title, subtitle, seekPosition, duration, imageUrl, finalSeekPosition);
                }
            }, new ResponseCallback<PlayRequest>() {
                @Override
                public void onSuccess(PlayRequest playRequest) {
                    handlePlayRequest(playRequest);
                }

                // A null request, produced by any of the early returns above, loads nothing.
                // Otherwise the first source plays and the others stay in pendingQueue for
                // retries. The session is updated and broadcast before the load starts.
                public void handlePlayRequest(PlayRequest playRequest) {
                    if (playRequest != null) {
                        pendingQueue = playRequest.getSources();
                        MediaResource resource = pendingQueue.poll();

                        String contentId = playRequest.getContentId();
                        long duration = playRequest.getDuration();
                        long finalStartPosition = playRequest.getStartOffset();
                        ContentType contentType = playRequest.getMediaType();
                        Long seekPosition = playRequest.getSeekPosition();
                        String title = playRequest.getTitle();
                        String subtitle = playRequest.getSubtitle();
                        String imageUrl = playRequest.getImageUrl();
                        FlingManager.this.notifySession(FlingManager.this.currentSession.update(contentId, contentType, resource, duration, finalStartPosition, seekPosition));
                        startVideo(resource.getSrc(), title, subtitle, imageUrl, finalStartPosition, contentId, toMediaTypeCode(contentType));
                    }
                }
            }).execute();
            return true;
        }

        /**
         * Loads one stream URL into the receiver with autoplay, at the start position in
         * milliseconds. The content id and type code go into custom data, where onMetadataUpdated
         * reads them back. When a load fails, the next queued source is tried with the same
         * metadata and start position. Each attempt takes one source off the queue, so there are
         * at most as many attempts as valid sources.
         */
        private void startVideo(final String url, final String title, final String subtitle, final String imageUrl, final Long startPosition, final String contentId, final int contentType) {


            Logger.debug(logTag, "StartVideo called for url " + url + " and name " + title + " with start position " + startPosition +" and image url: "+imageUrl);
            // A call made while a load is outstanding returns without loading. The flag is cleared
            // in the load result callback, or when the load call throws.
            if (loading) {
                return;
            }
            loading = true;
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject();
                jsonObj.put("content_id", contentId);
                jsonObj.put("content_type", contentType);
            } catch (JSONException e) {
                Logger.debug(logTag, e);
            }
            if (imageUrl != null && !imageUrl.isEmpty()) {
                try {
                    movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
                } catch (Exception ex) {
                    Logger.debug(logTag, "Error parsing imageUrl: " + imageUrl, ex);
                }
            }
            // The content type code is 1 only for CHANNEL, which toMediaTypeCode maps that way, so
            // only live channels are sent as live streams. Everything else is buffered.
            int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            if (contentType == 1) {
                streamType = MediaInfo.STREAM_TYPE_LIVE;
            }
            Logger.debug(logTag, String.format("trying to play %s", url));
            MediaInfo infosource = new MediaInfo.Builder(url)
                    .setStreamType(streamType)
                    .setContentType("video/mp4")
                    .setMetadata(movieMetadata)
                    .setCustomData(jsonObj)
                    .build();
            try {
                // Needs remoteMediaPlayer and apiClient to be set, as they are after onConnected.
                // If this throws, the catch clears the loading flag so later loads are not
                // blocked.
                remoteMediaPlayer.load(apiClient, infosource, true, startPosition).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        loading = false;
                        Logger.debug(logTag, "Video load resulted in " + result.getStatus().getStatusCode() + " json: " + result.getCustomData());
                        if (result.getStatus().isSuccess()) {
                            videoLoaded = true;
                            Logger.debug(logTag, "Video loaded successfully");
                        } else {
                            // The retry calls startVideo again after the loading flag has been
                            // cleared, so the guard lets it through.
                            if(!pendingQueue.isEmpty()) {
                                MediaResource resource = pendingQueue.poll();
                                String streamUrl = resource.getSrc();

                                FlingManager.this.currentSession.setMediaDetails(resource);
                                startVideo(streamUrl, title, subtitle, imageUrl, startPosition, contentId, contentType);
                            }
                            Logger.debug(logTag, "Failed to load video");
                        }
                    }
                });
            } catch (Exception e) {
                Logger.debug(logTag, e);
                loading = false;
            }
        }

        public void setVolume(double delta) {
            // The value is an absolute device volume passed to Cast.CastApi.setVolume, not a step.
            // The session mirrors it only when the call succeeds.
            if (isConnected() && selectedRoute != null) {
                try {
                    Cast.CastApi.setVolume(apiClient, delta);
                    FlingManager.this.currentSession.setVolume((float) delta);
                } catch (IOException e) {
                    Logger.error(logTag, "Unable to set volume.", e);
                }
            }
        }


        public void seekTo(long position) {
            if (isConnected() && remoteMediaPlayer != null && videoLoaded) {
                try {
                    Logger.debug(logTag, "Set position to: " + position);
                    // Set before the seek is sent, so position messages stop until the status
                    // listener sees the next state change.
                    FlingManager.this.lastPlayerStatus = MediaStatus.PLAYER_STATE_BUFFERING;
                    remoteMediaPlayer.seek(apiClient, position);
                } catch (IllegalStateException e) {
                    Logger.debug(logTag, e);
                }
            }
        }

        private void play() {
            // Sends play only when connected, the player exists and a video has loaded. An
            // IllegalStateException from the player is logged.
            Logger.debug(logTag, "Play command send to Chromecast");
            if (isConnected() && remoteMediaPlayer != null && videoLoaded) {
                try {
                    remoteMediaPlayer.play(apiClient);
                } catch (IllegalStateException e) {
                    Logger.debug(logTag, e);
                }
            }
        }

        private void pause() {
            // Has the same guard as play. The paused state reaches listeners later, through the
            // status listener.
            Logger.debug(logTag, "Pause command send to Chromecast");
            if (isConnected() && remoteMediaPlayer != null && videoLoaded) {
                try {
                    remoteMediaPlayer.pause(apiClient);
                } catch (IllegalStateException e) {
                    Logger.debug(logTag, e);
                }
            }
        }

        private void stop() {
            // Has the same guard as play. disconnectDevice uses it, and so does shutdown through
            // disconnectDevice.
            Logger.debug(logTag, "Stop command send to Chromecast");
            if (isConnected() && remoteMediaPlayer != null && videoLoaded) {
                try {
                    remoteMediaPlayer.stop(apiClient);
                } catch (IllegalStateException e) {
                    Logger.debug(logTag, e);
                }
            }
        }

        public final boolean isConnected() {
            return (apiClient != null && apiClient.isConnected());
        }

        /**
         * Needs both a saved session id and a saved route id. When the current SSID is known, it
         * must equal the saved one, and a missing saved SSID also fails. A null current SSID skips
         * the network check. Example: a saved network "A" with a current network "B" gives false.
         */
        public boolean canRestoreSession(String currentSSID) {

            String sessionId = prefs.getString("session-id", null);
            String routeId = prefs.getString("route-id", null);
            String ssid = prefs.getString("ssid", null);


            if ((sessionId != null) && (routeId != null)) {
                if (currentSSID != null && ((ssid == null) || (!ssid.equals(currentSSID)))) {
                    return false;

                }
                Logger.debug(logTag, "Found session info in the preferences, so proceed with an attempt to reconnect if possible");
                return true;
            } else {
                return false;
            }


        }

        /*
         * If the session info is still around, the method will try to reconnect to the stored route
         */
        public void restoreSessionForRoute(String currentSSID) {
            // An existing connection is reported to listeners again, as a session and JOINED,
            // instead of being reconnected.
            if (isConnected()) {
                Logger.debug(logTag, "Device already connected to chromecast!");
                if (FlingManager.this.currentSession != null) {
                    FlingManager.this.notifySession(FlingManager.this.currentSession);

                    FlingManager.this.notifyState(DeviceState.JOINED);
                }
                return;
            }
            String routeId = prefs.getString("route-id", null);
            // The saved route id must match a route the router currently knows, or there is
            // nothing to restore.
            if (canRestoreSession(currentSSID)) {
                List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
                MediaRouter.RouteInfo route = null;
                if (routes != null) {
                    for (MediaRouter.RouteInfo candidateRoute : routes) {
                        if (candidateRoute.getId().equals(routeId)) {
                            route = candidateRoute;
                            break;
                        }
                    }
                }
                if (route != null) {
                    reconnectRoute(route);
                } else {
                    Logger.debug(logTag, "There is no session to restore");
                }
            } else {
                Logger.debug(logTag, "There is no session to restore");
            }
        }

        /**
         * Reconnects only when the saved ids exist, the route carries a CastDevice, and its
         * description starts with the expected receiver name. With no client, restore mode is set
         * and the route is selected on the main thread, which leads to onRouteSelected and a
         * launch that finds the application already running. An idle existing client is simply
         * reconnected. The saved ids are cleared on every path that had them, and onConnected
         * saves new ones.
         */
        private void reconnectRoute(final MediaRouter.RouteInfo route) {
            if (isConnected()) {
                Logger.debug(logTag, "Device already connected!");
                return;
            }
            String sessionId = prefs.getString("session-id", null);
            String routeId = prefs.getString("route-id", null);

            Logger.debug(logTag, "Reconnect: sessionId=" + sessionId + ", routeId=" + routeId);
            final String applicationName = "ExampleCastPlayer";

            if ((sessionId != null) && (routeId != null)) {

                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                String deviceDescription = route.getDescription();
                if (device != null) {
                    Logger.debug(logTag, "Can disconnect: " + route.canDisconnect());
                    Logger.debug(logTag, "Description: " + route.getDescription());
                    Logger.debug(logTag, "Matches selector: " + route.matchesSelector(routeSelector));
                    Logger.debug(logTag, "Route name: " + route.getName());
                }

                if ((device != null) && ((deviceDescription != null) && (deviceDescription.startsWith(applicationName)))) {

                    Logger.debug(logTag, "Trying to acquire Cast Client for " + device);
                    castDevice = device;
                    if (apiClient == null) {
                        Logger.debug(logTag, "Acquiring connection to Google Play services for " + castDevice.getFriendlyName());
                        setConnectionMode(1);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mediaRouter.selectRoute(route);
                            }
                        });
                    } else {
                        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                            apiClient.connect();
                        }
                    }

                } else {
                    if (device != null) {
                        Logger.debug(logTag, "Can not restore session. Other application connected.");

                    } else {
                        Logger.debug(logTag, "Can not restore session. Application not running any more.");
                    }
                }
                clearSessionPrefs();
                return;
            } else {
                return;
            }
        }

        /**
         * Only logs when the mode actually changes.
         */
        public final void setConnectionMode(int newMode) {
            if (connectionMode != newMode) {
                connectionMode = newMode;
                Logger.debug(logTag, "Device is reconnected!");
            }
        }

        /**
         * Clearing the saved ids first means a later restoreSession will not rejoin this session.
         * The stop is sent only if a video is loaded.
         */
        private void disconnectDevice() {
            Logger.debug(logTag, "Disconnect device");
            clearSessionPrefs();
            stop();
        }

        /**
         * Removes the three keys that canRestoreSession and reconnectRoute read.
         */
        private void clearSessionPrefs() {
            prefs.edit().remove("ssid").apply();
            prefs.edit().remove("route-id").apply();
            prefs.edit().remove("session-id").apply();
        }

        public void restoreSession() {
            // Restores only on the Wi-Fi network where the session was saved, or on any network
            // when the SSID cannot be read.
            Logger.debug(logTag, "Restore session");
            restoreSessionForRoute(getWifiSsid());
        }

        /**
         * Turns the application's pause and resume events into the outer static flag, which
         * updatePosition checks.
         */
        @Override
        public void onEvent(EventType eventType, Event data) {
            if (eventType == EventType.APPLICATION_PAUSED) {
                paused = true;
                Logger.debug(logTag, "On paused");
            } else if (eventType == EventType.APPLICATION_RESUMED) {
                paused = false;
                Logger.debug(logTag, "On resumed");
            }
        }

        /**
         * Turns the type code in the receiver's custom data back into a ContentType. Codes 1 and 2
         * both mean CHANNEL, and an unknown code gives null. Example: 4 gives RECORDING.
         */
        private ContentType toMediaType(int type) {
            ContentType mediaType;
            switch(type) {
                case 1:
                case 2:
                    mediaType = ContentType.CHANNEL;
                    break;
                case 3:
                    mediaType = ContentType.PROGRAM;
                    break;
                case 4:
                    mediaType = ContentType.RECORDING;
                    break;
                case 5:
                    mediaType = ContentType.MOVIE;
                    break;
                case 6:
                    mediaType = ContentType.MOVIE_TRAILER;
                    break;
                default:
                    mediaType = null;
            }
            return mediaType;
        }
        /**
         * The inverse mapping, used when writing custom data. CHANNEL always gives 1, never 2. A
         * type not listed gives 0, and a null type makes the enum switch throw
         * NullPointerException.
         */
        private int toMediaTypeCode(ContentType mediaType) {
            int code;
            switch(mediaType) {
                case CHANNEL:
                    code = 1;
                    break;
                case PROGRAM:
                    code = 3;
                    break;
                case RECORDING:
                    code = 4;
                    break;
                case MOVIE:
                    code = 5;
                    break;
                case MOVIE_TRAILER:
                    code = 6;
                    break;
                default:
                    code = 0;
            }
            return code;
        }

        /**
         * Carries the result of prepareToPlay's background work to its callback. startOffset is
         * the clamped position the load starts from, and seekPosition is the fourth prepareToPlay
         * argument, passed on to currentSession.update.
         */
        private class PlayRequest {
            private ContentType mediaType;
            private Queue<MediaResource> sources;
            private String title;
            private String subtitle;
            private long duration;
            private Long seekPosition;
            private long startOffset;
            private String imageUrl;
            private String contentId;

            public PlayRequest(String contentId, ContentType type, Queue<MediaResource> sources, String title, String subtitle, Long seekPosition, long duration, String imageUrl, long startOffset) {
                this.contentId = contentId;
                this.mediaType = type;
                this.sources = sources;
                this.title = title;
                this.subtitle = subtitle;
                this.seekPosition = seekPosition;
                this.duration = duration;
                this.imageUrl = imageUrl;
                this.startOffset = startOffset;

            }

            public ContentType getMediaType() {
                return mediaType;
            }

            public Long getSeekPosition() {
                return seekPosition;
            }

            public long getDuration() {
                return duration;
            }

            public Queue<MediaResource> getSources() {
                return sources;
            }

            public String getTitle() {
                return title;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public long getStartOffset() {
                return startOffset;
            }

            public String getContentId() {
                return contentId;
            }

        }


    }
}
