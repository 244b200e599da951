/*
 * Drives playback for the whole process through one shared instance. On first use it picks a
 * player backend by probing for optional library classes, builds the matching view and player, and
 * turns play, pause, resume, seek and stop requests into calls on that player. startPlayback
 * checks access rules, sets the streaming state, fetches the content's media resources (or an ad's
 * media) and hands them to playStream, which prepares the first stream that works. The player
 * reports back through onStart, onPause, onResume, onFinish and onInfo, where progress, program
 * changes, ad breaks and errors are handled. RELEASE, RESET, STOP and PLAY reach the player only
 * through issuePlayerCommand, and every state or status change is published on the EventBus.
 */
package tv.fenlebex.library.managers.media.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.advertising.api.ad.Ad;
import tv.fenlebex.library.managers.advertising.api.block.AdBlock;
import tv.fenlebex.library.managers.advertising.impl.AdvertisingManager;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.details.ChannelExpiration;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.AdvertisementProgressChangedEvent;
import tv.fenlebex.library.managers.events.impl.BarredProgramShownEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.ParentalProgramShownEvent;
import tv.fenlebex.library.managers.events.impl.PlayerErrorEvent;
import tv.fenlebex.library.managers.events.impl.PlayerProgressChangedEvent;
import tv.fenlebex.library.managers.events.impl.PlayerStateChangedEvent;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.events.impl.PurchaseRestrictedEvent;
import tv.fenlebex.library.managers.events.impl.Severity;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerController;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerPlayCommandException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerResumeCommandException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewLayout;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekDirection;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamOption;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.media.impl.player.NativeMediaPlayer;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * The Media Player Manager keeps track of current content type and currently playing content, streaming state and playout errors. It also
 * controls media player.
 */
public class MediaPlayerManager implements EventListener, PlayerListener, PlayerController {

    /**
     * Standard landscape widths in pixels. In STB mode the measured width is matched to the
     * nearest entry, and the height is that entry's width scaled to 16:9 with integer division. So
     * 1920 gives 1080, 3840 gives 2160, and 1366 gives 765, because 1366 / 16 truncates to 85.
     */
    private final static int[] screenWidths = { 1280, 1366, 1920, 3840 };

    public static final String TAG = "MediaPlayerManager";

    /**
     * Backend chosen by detectPlayerType. It is static, so it is decided once per process. Both
     * initPlayerView and initPlayer switch on it to decide which view and which player to build.
     * It is null until detection first runs.
     */
    private static PlayerType selectedPlayer;

    /**
     * Set through setStbMode. initPlayerView reads it to size the view from the standard widths
     * instead of measuring the navigation bar. The preferred protocols only reflect the value it
     * had when detection first ran.
     */
    private static boolean stbMode;
    /**
     * The next four statics hold shared state for calculateSeekPosition. lastSeekTime and
     * seekDirection decide whether a call continues the current run of quick presses. seekCount
     * counts the presses in that run, and seekStep is the current jump in milliseconds.
     */
    private static SeekDirection seekDirection;
    private static long lastSeekTime = 10001;
    private static long seekStep = 10000;
    private static int seekCount = 0;

    /**
     * Created lazily by getInstance. The constructor is private, so this shared instance is built
     * with pipMode false.
     */
    private static PlayerController instance;

    /**
     * Maps a channel id to the timeshift history last saved for it. playProgram writes it,
     * getTimeshiftHistory prunes it and clearTimeshiftHistory removes entries. It is static, so
     * entries outlive a release of the player.
     */
    private static final Map<String, TimeshiftHistory> timeshiftHistories = new HashMap<String, TimeshiftHistory>();

    /**
     * Read once from local configuration. When true, timeshift playback creates a PlaybackResource
     * tracker. playStream takes stream URLs from that tracker, and resume and seek check it to
     * decide whether to restart playback instead of acting in place.
     */
    private final boolean broadpeakWorkaround;

    private MediaPlayer2 mediaPlayer;
    /**
     * Current PlaybackState. It changes only through setStreamingState, so every transition is
     * dispatched. pause, resume, seek and the progress callback all branch on it.
     */
    private PlaybackState streamingState;
    private ContentType contentType;
    /**
     * Set when STOP arrives before the player is prepared, so onStart stops instead of playing.
     * While it is set, issuePlayerCommand lets a repeated STOP through. Every startPlayback clears
     * it.
     */
    private boolean stopOnPrepare;
    /**
     * Last PlayerAction dispatched. dispatchPlayerStatus uses it to suppress repeats. The progress
     * poller keeps running while it is null, STOPPED, PAUSE or PAUSED.
     */
    private PlayerAction playerStatus;
    /**
     * Candidate streams for the current content or the current ad. playStream removes each entry
     * as it tries it, so the list holds only the candidates not yet tried.
     */
    private List<MediaResource> mediaResources;
    /**
     * Pending seek target, normally in milliseconds. onStart applies it once the stream is
     * prepared. The progress callback then compares it with the reported position and clears it
     * when the two are within 40 seconds.
     */
    private Long seekTime;
    /**
     * Milliseconds into the program at which live playback was paused into timeshift. While it is
     * set, getCurrentPosition and timeshift progress report it instead of the player position, and
     * resume restarts playback from it.
     */
    private Long pausedPosition;
    /**
     * Added to on-demand seek targets and subtracted from recording positions in progress.
     * startPlayback sets it to -1, which seek treats as meaning no offset.
     */
    private long recordingOffset = 0;
    /**
     * True from onStart until the next RESET, STOP or RELEASE. PLAY and STOP act on the player
     * only while it is true.
     */
    private boolean prepared = false;
    /**
     * Timeshift recording of the current program. It is used for the timeshift window checks and
     * to measure timeshift progress. STOP and RELEASE clear it.
     */
    private RecordingItem recording;
    private String contentId;
    private AdvertisementBreaks advertisementBreaks;
    /**
     * Last command that issuePlayerCommand actually carried out. It is used to drop an immediate
     * repeat of the same command.
     */
    private PlayerCommand lastPlayerCommand = null;
    /**
     * Program id last seen by handleProgramStart. A different id marks a program change and runs
     * the parental, barred and purchase checks again.
     */
    private String lastProgramId;
    private ChannelDetails currentChannel;
    /**
     * Set only when broadpeakWorkaround is on and a timeshift recording was found. startPlayback
     * clears it on every call.
     */
    private PlaybackResource timeshiftTracker;
    /**
     * Background loop started by updateProgress. It calls onPause once a second while playback is
     * not running.
     */
    private AsyncLibraryTask progressUpdater;
    /**
     * Full-screen size computed by initPlayerView. initPlayer passes it to the native, DVB and Exo
     * player constructors.
     */
    private int screenWidth;
    private int screenHeight;
    private PlayerViewLayout playerView;
    /**
     * Picture-in-picture flag. It switches the dispatched events to their PIP_ variants, mutes the
     * player in onStart and is passed to the media resource lookup.
     */
    private final boolean pipMode;
    /**
     * Background fetch of channel details started by setupStreams. startPlayback cancels it when
     * the content id changes, so a late result for the previous channel is not applied.
     */
    private AsyncLibraryTask<?> channelLoader;
    /**
     * Secondary views built in initPlayerView. Their order matters: initPlayer passes index 0 or
     * index 1 to the player constructor, depending on the backend.
     */
    private List<PlayerView> subtitleRenderers;

    // restarts playback of the current content in the background
    private Runnable replayTask = new Runnable() {
        @Override
        public void run() {
            new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    // No seek time is passed, so startPlayback uses the default start for the
                    // content type. The empty callback discards the result.
                    return startPlayback(contentType, contentId, null);
                }
            }, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                }
            }).execute();
        }
    };

    /**
     * The order matters here. detectPlayerType must fix selectedPlayer before initPlayerView
     * builds the view, and initPlayer needs both that view and the screen size it computes.
     * Setting INIT at the end dispatches a first MEDIA_PLAYER_STATE_CHANGED, because
     * streamingState is still null at that point.
     */
    private MediaPlayerManager(boolean pipMode) {
        detectPlayerType();
        initPlayerView();
        initPlayer();
        mediaResources = new ArrayList<MediaResource>();
        seekTime = null;
        pausedPosition = null;
        recording = null;
        this.pipMode = pipMode;
        this.broadpeakWorkaround = ConfigurationManager.getInstance().get("local.WORKAROUND_BROADPEAK_CB", Boolean.class).booleanValue();

        // Logging out releases the player. A parental lock change may stop playback. Application
        // pause cancels the progress poller, and application resume starts it again; see onEvent.
        EventBus.getInstance().register(this, new EventType[] {
            EventType.USER_LOGGED_OUT,

            EventType.PARENTAL_LOCKED,

            EventType.APPLICATION_PAUSED,

            EventType.APPLICATION_RESUMED
        });

        setStreamingState(PlaybackState.INIT);
    }
    
    /**
     * Probes optional library classes in a fixed order and keeps the first one that loads. Each
     * later check runs only while the choice is still NATIVE_PLAYER, so the order sets the
     * priority. If none is present, the native player stays. The body runs once, because
     * selectedPlayer is static and non-null afterwards.
     */
    private static void detectPlayerType() {
        if (selectedPlayer == null) {
            selectedPlayer = PlayerType.NATIVE_PLAYER;

            // Check for geniatech DVBT library
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.geniatech.GeniatechDVBManager", PlayerType.GENIATECH_DVBT_PLAYER);
            }

            // Check for SEN5 library with safeview
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.sen5safeview.SEN5DVBPlayer", PlayerType.SEN5_SV_DVB_PLAYER);
            }
            
            // Check for SEN5 library
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.sen5.SEN5DVBPlayer", PlayerType.SEN5_DVB_PLAYER);
            }
            
            // Check for SDMC library
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.sdmc.SDMCPlayerView", PlayerType.SDMC_PLAYER);
            }

            // Check for NexPlayer library
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.nexplayer.NexPlayerView", PlayerType.NEX_PLAYER);
            }

            // Check for VERIMATRIX Player library
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.vmxplayer.VerimatrixPlayerView", PlayerType.VERIMATRIX_PLAYER);
            }
            
            // Check for VISUAL_ON_PLAYER Player library
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.visualonplayer.VisualOnPlayer", PlayerType.VISUAL_ON_PLAYER);
            }

            // Check for exo player implementation
            if (selectedPlayer == PlayerType.NATIVE_PLAYER) {
                loadPlayerClass("library.exoimpl.ExoMediaPlayer", PlayerType.EXO_PLAYER);
            }

            // The protocols depend on stbMode as it is at this first detection. Later calls to
            // setStbMode return before reaching this line.
            MediaResourceManager.getInstance().setPreferredProtocols(PlayerProtocols.getProtocols(selectedPlayer, stbMode));
        }
    }

    /**
     * Sets selectedPlayer to the given type if the class loads and its public fields can be read.
     * Any exception leaves the current choice in place and is logged only at debug level.
     */
    private static void loadPlayerClass(String classPath, PlayerType playerType) {
        try {
            Class cls = Class.forName(classPath);
            Field[] fields = cls.getFields();
            selectedPlayer = playerType;
        } catch (Exception e) {
            Logger.debug(TAG, playerType + " player libs not found");
        }
    }

    /**
     * Stores the flag and runs detection. Once a backend has been chosen, detection returns at
     * once, so the new value only affects views sized after this call.
     */
    public static void setStbMode(boolean stbMode) {
        MediaPlayerManager.stbMode = stbMode;
        detectPlayerType();
    }

    /**
     * @return Current instance of MediaPlayerManager
     */
    public synchronized static PlayerController getInstance() {
        // Synchronized on the class, so concurrent first calls build only one instance. The
        // constructor does the whole backend setup. For NexPlayer, that includes waiting on the
        // main thread.
        if (MediaPlayerManager.instance == null) {
            MediaPlayerManager.instance = new MediaPlayerManager(false);
        }

        return MediaPlayerManager.instance;
    }

    /**
     * Creates new media player view.
     */
    @SuppressWarnings("deprecation")
    private synchronized void initPlayerView() {
        // Builds the backend's view and its secondary renderers, then sizes the view to the full
        // screen. For library backends, a failed reflective lookup is logged and leaves playerView
        // unset.
        subtitleRenderers = new ArrayList<PlayerView>();

        // Each case must leave subtitleRenderers in the order that initPlayer expects for the same
        // backend.
        switch (MediaPlayerManager.selectedPlayer) {
            case NATIVE_PLAYER:
                Logger.debug(TAG, "Using " + MediaPlayerManager.selectedPlayer + " Player");
                playerView = new NativeSurfaceView(InitializationManager.getInstance().getContext(), pipMode);
                break;
                
            case SEN5_DVB_PLAYER:
                Logger.debug(TAG, "Using " + MediaPlayerManager.selectedPlayer + " Player");
                try {
                    playerView = new NativeSurfaceView(InitializationManager.getInstance().getContext(), pipMode);
                    
                    // For both SEN5 backends, index 0 is the DVB manager's player view and index 1
                    // is the reflected subtitle layout. initPlayer passes index 1 only when both
                    // entries were added.
                    subtitleRenderers.add(GenericDvbManager.getInstance().getMediaPlayer());
                    
                    Class exoSubtitleRendererLayoutClass = Class.forName("library.exoimpl.ExoSubtitleRendererLayout");
                    Constructor exoSubtitleRendererLayoutClassConstructor = exoSubtitleRendererLayoutClass.getConstructor(
                            Context.class);
                    subtitleRenderers.add((PlayerView) exoSubtitleRendererLayoutClassConstructor.newInstance(
                            InitializationManager.getInstance().getContext()));
                    
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                
                // The DVB manager is released once its view has been taken. initPlayer later asks
                // the same manager to create the player.
                if (GenericDvbManager.isSupported()) {
                    GenericDvbManager.getInstance().release();
                }
                
                break;
            
            case SEN5_SV_DVB_PLAYER:
                Logger.debug(TAG, "Using " + MediaPlayerManager.selectedPlayer + " Player");
                try {
                    playerView = new NativeSurfaceView(InitializationManager.getInstance().getContext(), pipMode);
                    
                    subtitleRenderers.add(GenericDvbManager.getInstance().getMediaPlayer());
                    
                    Class exoSubtitleRendererLayoutClass = Class.forName("library.exoimpl.ExoSubtitleRendererLayout");
                    Constructor exoSubtitleRendererLayoutClassConstructor = exoSubtitleRendererLayoutClass.getConstructor(
                            Context.class);
                    subtitleRenderers.add((PlayerView) exoSubtitleRendererLayoutClassConstructor.newInstance(
                            InitializationManager.getInstance().getContext()));
                    
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                
                if (GenericDvbManager.isSupported()) {
                    GenericDvbManager.getInstance().release();
                }
                
                break;
                
            // Only the subtitle layout is added here, so it sits at index 0, which is the index
            // initPlayer passes for this backend.
            case GENIATECH_DVBT_PLAYER:
                Logger.debug(TAG, "Using " + MediaPlayerManager.selectedPlayer + " Player");
                playerView = new NativeSurfaceView(InitializationManager.getInstance().getContext(), pipMode);
                
                try {
                    Class exoSubtitleRendererLayoutClass = Class.forName("library.exoimpl.ExoSubtitleRendererLayout");
                    Constructor exoSubtitleRendererLayoutClassConstructor = exoSubtitleRendererLayoutClass.getConstructor(Context.class);
                    subtitleRenderers.add((PlayerView) exoSubtitleRendererLayoutClassConstructor.newInstance(InitializationManager.getInstance().getContext()));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                
                if (GenericDvbManager.isSupported()) {
                    GenericDvbManager.getInstance().release();
                }
                break;
            case EXO_PLAYER:
                Logger.debug(TAG, "Using EXO Player");
                playerView = new NativeSurfaceView(InitializationManager.getInstance().getContext(), pipMode);
                try {
                    Class exoSubtitleRendererLayoutClass = Class.forName("library.exoimpl.ExoSubtitleRendererLayout");
                    Constructor exoSubtitleRendererLayoutClassConstructor = exoSubtitleRendererLayoutClass.getConstructor(Context.class);
                    subtitleRenderers.add((PlayerView) exoSubtitleRendererLayoutClassConstructor.newInstance(InitializationManager.getInstance().getContext()));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                break;
            // Both the player view and its subtitle layout come from the NexPlayer library. The
            // layout at index 0 is what initPlayer passes to the NexMediaPlayer constructor.
            case NEX_PLAYER:
                Logger.debug(TAG, "Using NexPlayer, init view");
                try {
                    Class nexPlayerViewClass = Class.forName("library.nexplayer.NexPlayerView");
                    Constructor nexPlayerViewClassConstructor = nexPlayerViewClass.getConstructor(Context.class);
                    playerView = (PlayerViewLayout) nexPlayerViewClassConstructor.newInstance(InitializationManager.getInstance().getContext()); 

                    Class nexSubtitleRendererLayoutClass = Class.forName(
                            "library.nexplayer.nexplayer.NexSubtitleRendererLayout");
                    Constructor nexSubtitleRendererLayoutClassConstructor = nexSubtitleRendererLayoutClass.getConstructor(Context.class);
                    subtitleRenderers.add((PlayerView) nexSubtitleRendererLayoutClassConstructor.newInstance(InitializationManager.getInstance()
                            .getContext()));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                break;
            // No secondary renderer is added for this backend, and initPlayer does not read the
            // list when it builds this player. The SDMC and VisualOn cases below work the same
            // way.
            case VERIMATRIX_PLAYER:
                Logger.debug(TAG, "Using VERIMATRIX Player");
                try {
                    Class verimatrixPlayerViewClass = Class.forName("library.vmxplayer.VerimatrixPlayerView");
                    Constructor verimatrixPlayerViewClassConstructor = verimatrixPlayerViewClass.getConstructor(Context.class);
                    playerView = (PlayerViewLayout) verimatrixPlayerViewClassConstructor.newInstance(InitializationManager.getInstance().getContext()); 
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                break;
            case SDMC_PLAYER:
                Logger.debug(TAG, "Using SDMC Player");
                try {
                    Class sdmcPlayerViewClass = Class.forName("library.sdmc.SDMCPlayerView");
                    Constructor sdmcPlayerViewClassConstructor = sdmcPlayerViewClass.getConstructor(Context.class);
                    playerView = (PlayerViewLayout) sdmcPlayerViewClassConstructor.newInstance(InitializationManager.getInstance().getContext());     
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                break;
            case VISUAL_ON_PLAYER:
                Logger.debug(TAG, "Using VISUAL_ON_PLAYER Player");
                try {
                    Class visualOnPlayerViewClass = Class.forName("library.visualonplayer.VisualOnPlayerView");
                    Constructor visualOnPlayerViewClassConstructor = visualOnPlayerViewClass.getConstructor(Context.class);
                    playerView = (PlayerViewLayout) visualOnPlayerViewClassConstructor.newInstance(InitializationManager.getInstance().getContext());       
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                break;
            // Reached only for a PlayerType value that has no case above.
            default:
                throw new IllegalArgumentException("Invalid player type: " + MediaPlayerManager.selectedPlayer);
        }

        // The WRAP_CONTENT sizes are replaced below with explicit pixel sizes.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Context context = InitializationManager.getInstance().getContext();
        try {
            // In STB mode the width is the longer side of the display metrics, and the height is
            // derived rather than measured. Example: a measured width of 1900 matches no entry.
            // Its differences are 620, 534, 20 and 1940, so index 2 wins and the height becomes
            // 1080. An exact match breaks out of the loop at once.
            if (stbMode) {
                screenWidth = getScreenDimension(true);
                int closest = 0;
                int smallestDiff = Integer.MAX_VALUE;
                for (int i = 0; i < screenWidths.length; i++) {
                    if (screenWidth == screenWidths[i]) {
                        closest = i;
                        break;
                    } else {
                        int diff = Math.abs(screenWidths[i] - screenWidth);
                        if (diff < smallestDiff) {
                            smallestDiff = diff;
                            closest = i;
                        }
                    }
                }
                // height follows the closest standard width in 16:9
                screenHeight = (screenWidths[closest] / 16) * 9;
    
                Logger.debug(TAG, "STB Screen real size: " + screenWidth + " x " + screenHeight);
    
                layoutParams.height = screenHeight;
                layoutParams.width = screenWidth;
                playerView.setLayoutParams(layoutParams);
                // Skips the navigation bar measurements below.
                return;
            }
             
            // The display metrics exclude the navigation bar, so the bar's size is added back on
            // the side it occupies to get the full panel size. Example: landscape metrics of 1794
            // x 1080 with a 126-pixel bar on the right give 1920 x 1080.
            if (hasNavigationBar(context)) {
                int navigationBarHeight = getNavigationBarHeight(InitializationManager.getInstance().getContext());
                if (!isNavigationBarOnRight()) {
                    Logger.debug(TAG, "Navigation bar is on the bottom side (size: " + navigationBarHeight + ")");
                    screenWidth = getScreenDimension(true);
                    screenHeight = getScreenDimension(false) + navigationBarHeight;
                } else {
                    Logger.debug(TAG, "Navigation bar is on the right side (size: " + navigationBarHeight + ")");
                    screenWidth = getScreenDimension(true) + navigationBarHeight;
                    screenHeight = getScreenDimension(false);
                }
            } else {
                Logger.debug(TAG, "Device has no navigation bar");
                screenWidth = getScreenDimension(true);
                screenHeight = getScreenDimension(false);
            }
    
            Logger.debug(TAG, "Screen real size: " + screenWidth + " x " + screenHeight);
            
    
            layoutParams.height = screenHeight;
            layoutParams.width = screenWidth;
            playerView.setLayoutParams(layoutParams);
            
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Compares the usable display size with the real one. If the usable width is smaller, the bar
     * takes horizontal space and sits on the right. A shorter height, or no difference at all,
     * counts as a bottom bar.
     */
    private boolean isNavigationBarOnRight() {
        Point size = getDisplaySize(InitializationManager.getInstance().getContext());
        Point realSize = getRealDisplaySize(InitializationManager.getInstance().getContext());
        if (size.x < realSize.x) {
            return true;
        }
        if (size.y < realSize.y) {
            return false;
        }
        return false;
    }

    /**
     * True when the real metrics exceed the usable metrics in either direction, meaning system
     * decorations take part of the screen.
     */
    private boolean hasMetricsGap(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * A device with neither a permanent menu key nor a back key is assumed to have an on-screen
     * bar. A metrics gap also counts, even when hardware keys exist.
     */
    private boolean hasNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey || hasMetricsGap(context);
    }

    private Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point mPoint = new Point();
        display.getSize(mPoint);
        return mPoint;
    }

    private Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point mPoint = new Point();
        display.getRealSize(mPoint);
        return mPoint;
    }

    /**
     * Returns the longer side for width and the shorter side for height, whatever the current
     * rotation. Example: portrait metrics of 1080 x 1920 give 1920 for width and 1080 for height.
     */
    @SuppressWarnings("deprecation")
    private int getScreenDimension(boolean width) {
        Resources resources = InitializationManager.getInstance().getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        int height = metrics.heightPixels;
        int width2 = metrics.widthPixels;
        final boolean isLandscape = width2 > height;
        if (width) {
            return isLandscape ? width2 : height;
        } else {
            return isLandscape ? height : width2;
        }
    }

    /**
     * Looks up the platform's dimension resource by name; orientation 1 is portrait. In landscape,
     * large screens read the landscape bar height and smaller screens read the bar width, since
     * there the bar sits at the side. A resource that does not exist gives id 0, and the method
     * returns 0.
     */
    private int getNavigationBarHeight(final Context context) {
        final Resources resources = context.getResources();
        int orientation = resources.getConfiguration().orientation;
        int resourceId = 0;
        if (isLargeScreen(context)) {
            String resourceName = orientation == 1 ? "navigation_bar_height" : "navigation_bar_height_landscape";
            resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        } else {
            String resourceName = orientation == 1 ? "navigation_bar_height" : "navigation_bar_width";
            resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        }
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Large and extra-large size classes both count. SCREENLAYOUT_SIZE_MASK isolates the size bits
     * of screenLayout before the comparison.
     */
    private boolean isLargeScreen(final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Set currently set streaming state to state and dispatch event MEDIA_PLAYER_STATE_CHANGED with streamingState attached. Streaming states
     * can be found in {@link PlaybackState}.
     */
    private synchronized void setStreamingState(PlaybackState streamingState) {

        // Setting the state it already has dispatches nothing, so listeners see only real
        // transitions.
        if (this.streamingState != streamingState) {
            this.streamingState = streamingState;
            EventBus.getInstance().dispatch(EventType.MEDIA_PLAYER_STATE_CHANGED, new PlayerStateChangedEvent(streamingState));
        }

    }

    /**
     * Creates media player instance, loads drm url and stores it in mediaPlayer object.
     */
    private synchronized void initPlayer() {
        // Does nothing while a player exists. After RELEASE nulls mediaPlayer, the next
        // startPlayback builds a new one through here. DVB backends fall back to the native player
        // when the DVB manager reports no support. For reflected backends, a failed construction
        // is logged and leaves mediaPlayer null, so commands sent through issuePlayerCommand are
        // skipped.
        if (mediaPlayer == null) {
            if(MediaPlayerManager.selectedPlayer == PlayerType.NATIVE_PLAYER) {
                Logger.info(TAG, "Init NATIVE player");
                // The native player needs the concrete NativeSurfaceView inside the layout, which
                // initPlayerView created for this backend.
                mediaPlayer = new NativeMediaPlayer(this, (NativeSurfaceView)playerView.getView(), screenWidth, screenHeight);
            } else if (MediaPlayerManager.selectedPlayer == PlayerType.GENIATECH_DVBT_PLAYER) {
                if (GenericDvbManager.isSupported()) {
                    Logger.info(TAG, "Init GENIATECH player");
                    mediaPlayer = GenericDvbManager.getInstance().createPlayer(
                            this, 
                            (NativeSurfaceView) playerView.getView(), 
                            subtitleRenderers.get(0),
                            screenWidth, 
                            screenHeight);
                } else {
                    // fallback
                    Logger.info(TAG, "Init NATIVE player");
                    mediaPlayer = new NativeMediaPlayer(this, (NativeSurfaceView)playerView.getView(), screenWidth, screenHeight);
                }
            } else if (MediaPlayerManager.selectedPlayer == PlayerType.SEN5_DVB_PLAYER) {
                if (GenericDvbManager.isSupported()) {
                    mediaPlayer = GenericDvbManager.getInstance().createPlayer(
                            this, 
                            (NativeSurfaceView) playerView.getView(), 
                            subtitleRenderers.size() == 2 ? subtitleRenderers.get(1) : null,
                            screenWidth, 
                            screenHeight);
                } else {
                    Logger.info(TAG, "Init NATIVE player");
                    mediaPlayer = new NativeMediaPlayer(this, (NativeSurfaceView)playerView.getView(), screenWidth, screenHeight);
                }
                
            } else if (MediaPlayerManager.selectedPlayer == PlayerType.SEN5_SV_DVB_PLAYER) {
                if (GenericDvbManager.isSupported()) {
                    mediaPlayer = GenericDvbManager.getInstance().createPlayer(
                            this, 
                            (NativeSurfaceView) playerView.getView(), 
                            subtitleRenderers.size() == 2 ? subtitleRenderers.get(1) : null,
                            screenWidth, 
                            screenHeight);
                } else {
                    Logger.info(TAG, "Init NATIVE player");
                    mediaPlayer = new NativeMediaPlayer(this, (NativeSurfaceView)playerView.getView(), screenWidth, screenHeight);
                }
                
            } else if(MediaPlayerManager.selectedPlayer == PlayerType.EXO_PLAYER) {
                Logger.info(TAG, "Init EXO player");
                try {
                    Class selClass = Class.forName("library.exoimpl.ExoMediaPlayer");
                    Constructor selConstructor = selClass.getConstructor(new Class[] {
                        PlayerListener.class, PlayerViewLayout.class, PlayerView.class, Integer.TYPE, Integer.TYPE
                    });
                    mediaPlayer = (MediaPlayer2) selConstructor.newInstance(this, playerView, this.subtitleRenderers.get(0), screenWidth, screenHeight);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            } else if(MediaPlayerManager.selectedPlayer == PlayerType.NEX_PLAYER) {
                Logger.info(TAG, "Init NEX player");
                // The NexMediaPlayer is constructed on the main looper while this thread waits on
                // a one-slot queue. The queue is filled whether construction succeeds or throws,
                // so the wait ends early either way. Without that signal, poll gives up after five
                // seconds.
                final MediaPlayerManager self = this;
                final BlockingQueue<Boolean> waitQueue = new ArrayBlockingQueue<Boolean>(1);
                Handler mainHandler = new Handler(Looper.getMainLooper()); 
                mainHandler.post(new Runnable() { 
                     @Override
                     public void run() { 
                         try {
                             Class selClass = Class.forName("library.nexplayer.NexMediaPlayer");
                             Constructor selConstructor = selClass.getConstructor(new Class[] {
                                 Context.class, PlayerViewLayout.class, PlayerView.class, PlayerListener.class
                             });
                             mediaPlayer = (MediaPlayer2) selConstructor.newInstance(InitializationManager.getInstance().getContext(),
                                     playerView, subtitleRenderers.get(0), self);
                         } catch (Exception e) {
                             Logger.error(TAG, e);
                         }
                         waitQueue.add(true);
                     } 
                }); 
                try {
                    waitQueue.poll(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }
            } else if(MediaPlayerManager.selectedPlayer == PlayerType.SDMC_PLAYER) {
                Logger.info(TAG, "Init SDMC player");
                try {
                    Class selClass = Class.forName("library.sdmc.SDMCMediaPlayer");
                    Constructor selConstructor = selClass.getConstructor(new Class[] {
                        PlayerViewLayout.class, PlayerListener.class
                    });
                    mediaPlayer = (MediaPlayer2) selConstructor.newInstance(playerView, this);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            } else if(MediaPlayerManager.selectedPlayer == PlayerType.VERIMATRIX_PLAYER) {
                Logger.info(TAG, "Init VERIMATRIX player");
                try {
                    Class selClass = Class.forName("library.vmxplayer.VerimatrixPlayer");
                    Constructor selConstructor = selClass.getConstructor(new Class[] {
                        Context.class, PlayerListener.class, PlayerViewLayout.class
                    });
                    mediaPlayer = (MediaPlayer2) selConstructor.newInstance(InitializationManager.getInstance().getContext(), this, playerView);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            } else if(MediaPlayerManager.selectedPlayer == PlayerType.VISUAL_ON_PLAYER) {
                Logger.info(TAG, "Init VISUAL_ON_PLAYER player");
                try {
                    Class selClass = Class.forName("library.visualonplayer.VisualOnPlayer");
                    Constructor selConstructor = selClass.getConstructor(new Class[] {
                        Context.class, PlayerListener.class, PlayerViewLayout.class
                    });
                    mediaPlayer = (MediaPlayer2) selConstructor.newInstance(InitializationManager.getInstance().getContext(), this, playerView);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            } else {
                throw new IllegalArgumentException("Invalid player type: " + MediaPlayerManager.selectedPlayer);
            }
            
            // Runs only when a new player was just created, because the whole block is skipped
            // while one exists.
            initDrm();
        }
    }

    /**
     * Hands the player a DRM grant URL built for the current user. With no user logged in, a
     * RuntimeException wrapping the cause propagates out of initPlayer, whether it was called from
     * the constructor or from startPlayback. DRM errors are only logged.
     */
    private void initDrm() {
        try {
            User currentUser = UserManager.getInstance().getCurrentUser();
            if (mediaPlayer != null) {
                mediaPlayer.initDrm(buildDrmUrl(currentUser));
            }
        } catch (NoUserLoggedInException e) {
            throw new RuntimeException(e.getCause());
        } catch (DRMException e) {
            Logger.debug(TAG, e.getMessage());
        }
    }

    @Override
    public long calculateSeekPosition(SeekDirection direction, long currentPosition, long duration) {
        // Accelerates repeated seek presses. A press more than one second after the last one, or
        // in the other direction, starts a new run at 10 seconds. Presses 2 to 4 keep that step.
        // From the fifth press on, the step is 20 seconds times (count - 4), capped at 5% of the
        // duration. Example: the sixth quick forward press on a 3,600,000 ms title gives 40,000
        // ms, which is under the 180,000 ms cap, so a position of 60,000 ms becomes 100,000 ms.
        long current = System.currentTimeMillis();

        if ((current - lastSeekTime > 1000) || seekDirection != direction) {
            seekCount = 1;
            seekStep = 10000;
        } else {
            seekCount++;

            if (seekCount > 4) {
                seekStep = 10000 * 2 * (seekCount - 4);

                long maxSeek = Math.round(duration * 0.05);
                if (seekStep >= maxSeek) {
                    seekStep = maxSeek;
                }
            }
        }

        seekDirection = direction;
        lastSeekTime = current;

        long pos = 0;

        if (direction == SeekDirection.FORWARD) {
            pos = currentPosition + seekStep;
        } else {
            pos = currentPosition - seekStep;
        }

        // The result is clamped to the range 0 to duration in either direction.
        if (pos < 0) {
            pos = 0;
        }

        if (pos > duration) {
            pos = duration;
        }

        Logger.debug(TAG, String.format("%s for %s seconds", direction, String.valueOf(seekStep / 1000)));

        return pos;
    }

    /**
     * Performs real playback scenario.
     * 
     * @param type Type of content
     * @param contentId Id of media content
     * @param seekTime Start from time in seconds
     * @return true if playback was started
     * @throws PlayerPlayCommandException If playback cannot be started
     * @throws ContentNotPurchasedException
     * @throws ContentParentalyLockedException
     * @throws ProgramBarredException
     * @throws PlayoutOnMobileNetworkException
     */
    @Override
    public synchronized boolean startPlayback(ContentType type, String contentId, Long seekTime) throws PlayerPlayCommandException,
            ContentNotPurchasedException, ContentParentalyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException {
        // The caller passes the seek time in seconds. The method either returns true after handing
        // resources to the player or throws, and it may call itself again to fall back to the live
        // channel or to finish an ad break.
        Logger.debug(TAG, "Starting play procedure for content " + contentId + " of type " + type + " with seek time: " + seekTime);
        // Switching to other content drops the previous item's ad breaks and cancels its channel
        // details fetch. Replaying the same id keeps both, so breaks already watched stay marked.
        if (this.contentId != null && !this.contentId.equals(contentId)) {
            advertisementBreaks = null;
            if (channelLoader != null && !channelLoader.isCancelled()) {
                channelLoader.cancel(true);
                channelLoader = null;
            }
        }
        // Per-call state is cleared before the access check, so nothing from the previous item
        // survives a refused or failed start.
        timeshiftTracker = null;
        lastProgramId = null;
        this.contentType = type;
        this.contentId = contentId;
        this.stopOnPrepare = false;
        this.recording = null;
        // -1 marks "no recording offset" for seek.
        this.recordingOffset = -1;

        // check for locks and rules before playout is started
        try {
            ContentOptionsProvider.getInstance().checkPlaybackAllowed(contentId, type);
        } catch (ContentNotPurchasedException | ContentParentalyLockedException | ProgramBarredException | PlayoutOnMobileNetworkException e) {
            // A refused check stops the current playout before the exception reaches the caller.
            issuePlayerCommand(PlayerCommand.STOP);
            throw e;
        }

        // PLAY is dispatched before any resources are fetched, so listeners learn of the attempt
        // even if it fails later.
        dispatchPlayerStatus(PlayerAction.PLAY);

        // determine seek time
        if (seekTime != null && contentType != ContentType.CHANNEL) {
            // Stored in milliseconds. A live channel ignores any seek time and plays at the live
            // point.
            this.seekTime = TimeUnit.SECONDS.toMillis(seekTime);
        } else {
            this.seekTime = null;
        }

        // setup stream options
        if (contentType == ContentType.CHANNEL) {
            setStreamingState(PlaybackState.LIVE_STREAMING);
        } else if (contentType == ContentType.PROGRAM) {
            setStreamingState(PlaybackState.TIMESHIFTED_STREAMING);
        } else if (contentType == ContentType.MOVIE || contentType == ContentType.MOVIE_TRAILER || contentType == ContentType.RECORDING) {
            // On-demand content loads its ad breaks once per content id, and only while
            // advertising is enabled. A break at the start position puts the state in TA_PLAYING,
            // and the code below then plays that break's ads instead of the content.
            if (advertisementBreaks == null && AdvertisingManager.getInstance().isEnabled()) {
                advertisementBreaks = new AdvertisementBreaks(contentId);
            }

            if (advertisementBreaks != null && advertisementBreaks.hasBreakAt(seekTime == null ? 0 : seekTime)) {
                setStreamingState(PlaybackState.TA_PLAYING);
            } else {
                setStreamingState(PlaybackState.ON_DEMAND_STREAMING);
            }
        }

        // Rebuilds the player if an earlier RELEASE cleared it; otherwise this does nothing.
        initPlayer();

        // A timeshifted program starts at 0 unless a seek time was given. If no timeshift
        // recording can be found, playback falls back to the program's live channel. Otherwise the
        // recording's bounds are moved to the program's times, and every media resource is
        // adjusted to match.
        if (contentType == ContentType.PROGRAM) {
            if (this.seekTime == null) {
                Logger.debug(TAG, "playing timeshifted recording from start");
                this.seekTime = 0l;
            }
            try {
                recording = RecordingManager.getInstance().getTimeshiftRecording(this.contentId);

                if (broadpeakWorkaround) {
                    timeshiftTracker = new PlaybackResource(recording.getStart().getTime(), this.seekTime);
                }
            } catch (Exception e) {
                recording = null;
            }
            try {
                Program p = ContentCategory.getInstance().getProgram(contentId);
                if (broadpeakWorkaround && recording != null) {
                    timeshiftTracker = new PlaybackResource(recording.getStart().getTime(), this.seekTime);
                }
                if (recording == null) {
                    return startPlayback(ContentType.CHANNEL, p.getChannelId(), null);
                }
                // Example: a recording that starts 120,000 ms before the program and ends 60,000
                // ms after it. Each resource's offset is raised by 120,000 and its duration is cut
                // by 180,000, so playback positions line up with the program.
                Long startDifference = Math.abs(p.getStartTime() - recording.getStart().getTime());
                Long endDifference = Math.abs(p.getEndTime() - recording.getEnd().getTime());
                recording.setStart(p.getStartTime());
                recording.setEnd(p.getEndTime());

                // shift media resource offsets by the difference between program and recording times
                for (MediaResource res : recording.getMediaResources()) {
                    res.setOffset((int) (res.getOffset() + startDifference));
                    res.setDuration((int) (res.getDuration() - (startDifference + endDifference)));
                } 
            } catch (Exception e) {
                // Any exception in this block becomes CANNOT_FETCH_TIMESHIFT_INFO. That includes a
                // missing program and an exception from the live-channel fallback.
                throw new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.CANNOT_FETCH_TIMESHIFT_INFO, "Exception in getting program.");
            }
        }

        Logger.debug(TAG, "Seek time set to " + this.seekTime);

        // The recording is not played, and the live channel plays instead, in three cases: its
        // start lies outside the channel's timeshift window, its start is still in the future, or
        // the channel has no timeshift settings.
        if (recording != null && !isInsideTimeshiftWindow(recording, false)) {
            return startPlayback(ContentType.CHANNEL, recording.getChannelId(), null);
        }

        // During an ad break, the resources are the next ad's media rather than the content's.
        if (streamingState == PlaybackState.TA_PLAYING) {
            advertisementBreaks.selectBreak(seekTime == null ? 0 : seekTime);
            mediaResources = advertisementBreaks.getNextAds();
        } else {
            // fetch media resources
            try {
                mediaResources = MediaResourceManager.getInstance().getMediaResources(type, this.contentId, pipMode);

                // A recording with no seek time starts at its first resource's offset.
                if (type == ContentType.RECORDING && this.seekTime == null) {
                    // recording
                    this.seekTime = (long) mediaResources.get(0).getOffset();
                    Logger.debug(TAG, "playing recording with initial offset " + this.seekTime);
                }
            } catch (ContentNotFoundException e) {
                issuePlayerCommand(PlayerCommand.STOP);
                throw new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.CANNOT_FETCH_MEDIARESOURCES,
                        "Exception in getting media resources.");
            }
        }

        // Outside an ad break, an empty list is an error. Inside a break, an empty result means
        // getNextAds has already finished the break. The call therefore runs again, hasBreakAt now
        // skips the watched break, and the content plays.
        if (mediaResources != null && !mediaResources.isEmpty()) {
            playStream();
            return true;
        } else if (streamingState != PlaybackState.TA_PLAYING) {
            // no media resource found
            issuePlayerCommand(PlayerCommand.STOP);
            throw new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.NO_VALID_MEDIARESOURCES, "No valid media resource found.");
        } else {
            return startPlayback(type, contentId, seekTime);
        }
    }

    @Override
    public void pause() {
        // Does nothing if there is no player, if playback is already paused, or if the state is
        // INIT. A live pause becomes a timeshift pause of the program on air, but only when the
        // channel has timeshift settings; otherwise only the PAUSE status is dispatched.
        try {
            if (mediaPlayer != null && streamingState != PlaybackState.ON_DEMAND_PLAYOUT_PAUSE && streamingState != PlaybackState.TIMESHIFTED_PAUSE
                    && streamingState != PlaybackState.INIT) {
                dispatchPlayerStatus(PlayerAction.PAUSE);

                if (streamingState == PlaybackState.LIVE_STREAMING) {
                    Program p = ContentCategory.getInstance().getLiveProgram(contentId);

                    if (p != null && RecordingManager.getInstance().getChannelExpiration(p.getChannelId()) != null) {
                        // The manager switches to the program here, so the next resume restarts it
                        // as timeshifted content from the saved position.
                        this.contentId = p.getProgramId();
                        this.contentType = ContentType.PROGRAM;

                        // Position is the time since program start, capped at its length: 25
                        // minutes into a 60-minute program gives 1,500,000 ms. It is kept as
                        // pausedPosition for resume.
                        long start = p.getStartTime();
                        long duration = p.getEndTime() - start;
                        long position = System.currentTimeMillis() - start;
                        position = Math.min(position, duration);

                        pausePlayback(PlaybackState.TIMESHIFTED_PAUSE, position);
                    }
                } else if (streamingState == PlaybackState.TIMESHIFTED_STREAMING) {
                    // update timeshift tracker
                    if (timeshiftTracker != null) {
                        // The tracker records the position where timeshift playback paused. resume
                        // may restart playback from that position.
                        long position = mediaPlayer.getCurrentPosition();

                        timeshiftTracker.setDuration(position);
                    }
                    pausePlayback(PlaybackState.TIMESHIFTED_PAUSE, null);
                } else if (streamingState == PlaybackState.ON_DEMAND_STREAMING) {
                    pausePlayback(PlaybackState.ON_DEMAND_PLAYOUT_PAUSE, null);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception occurred in pause stream.", e);
        }
    }

    /**
     * Resumes paused streaming.
     * 
     * @return True if paused streaming is resumed or restarted.
     */
    @Override
    public synchronized boolean resume() throws PlayerResumeCommandException, PlayerPlayCommandException, ContentNotPurchasedException, ContentParentalyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException {
        // Acts only from the two pause states. A live pause that was saved as pausedPosition is
        // resumed by stopping and starting the program from that position. If that start returns
        // false, it falls back to the live channel. Any other pause resumes the player in place,
        // unless the timeshift tracker's flags require a restart.
        boolean success = false;

        if (mediaPlayer != null) {
            if (streamingState == PlaybackState.ON_DEMAND_PLAYOUT_PAUSE || streamingState == PlaybackState.TIMESHIFTED_PAUSE) {
                dispatchPlayerStatus(PlayerAction.PLAY);

                if (streamingState == PlaybackState.TIMESHIFTED_PAUSE && pausedPosition != null) {
                    Logger.debug(TAG, "Stop playout before resuming");
                    Long position = pausedPosition;
                    pausedPosition = null;

                    // stop before playing again from the paused position
                    issuePlayerCommand(PlayerCommand.STOP);
                    Program p = null;
                    try {
                        p = ContentCategory.getInstance().getProgram(contentId);
                    } catch (Exception e) {
                        // The program is read first so its channel is known for the fallback. If
                        // the read fails, the resume is aborted.
                        throw new PlayerResumeCommandException("Error in getting program " + contentId + ".");
                    }
                    // pausedPosition is in milliseconds and startPlayback expects seconds, so
                    // 1,500,000 ms becomes 1500.
                    success = startPlayback(contentType, contentId, TimeUnit.MILLISECONDS.toSeconds(position));
                    if (!success) {
                        success = startPlayback(ContentType.CHANNEL, p.getChannelId(), null);
                    }
                } else {
                    if (streamingState == PlaybackState.TIMESHIFTED_PAUSE) {
                        // update timeshifted tracking
                        if (timeshiftTracker != null) {
                            // When the tracker's playFromCb and multicastActive flags differ,
                            // playback is restarted at the tracker's position instead of being
                            // resumed in place.
                            if ((timeshiftTracker.isPlayFromCb() && !timeshiftTracker.isMulticastActive())
                                    || (!timeshiftTracker.isPlayFromCb() && timeshiftTracker.isMulticastActive())) {
                                return startPlayback(contentType, contentId, TimeUnit.MILLISECONDS.toSeconds(timeshiftTracker.getDuration()));
                            }
                        }
                        
                        setStreamingState(PlaybackState.TIMESHIFTED_STREAMING);
                    } else {
                        setStreamingState(PlaybackState.ON_DEMAND_STREAMING);
                    }

                    mediaPlayer.resume();
                    dispatchPlayerStatus(PlayerAction.PLAYING);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Calls pause method of mediaPlayer
     * 
     * @param playbackState
     *          State to save when pause playback
     */
    private synchronized void pausePlayback(PlaybackState playbackState, Long pausedPosition) {
        // Has effect only once the player reports prepared; before that the call is dropped and
        // the state is unchanged. pausedPosition is overwritten each time, so a null argument
        // clears a saved live position.
        if (mediaPlayer.isPrepared()) {
            setStreamingState(playbackState);
            this.pausedPosition = pausedPosition;
            mediaPlayer.pause();
            dispatchPlayerStatus(PlayerAction.PAUSED);
        }
    }

    /**
     * Goes through issuePlayerCommand, so a STOP right after another STOP is skipped unless
     * stopOnPrepare is set.
     */
    @Override
    public synchronized void stop() {
        issuePlayerCommand(PlayerCommand.STOP);
    }

    /**
     * Frees the player and nulls the reference. The next startPlayback creates a new player
     * through initPlayer.
     */
    @Override
    public synchronized void release() {
        issuePlayerCommand(PlayerCommand.RELEASE);
    }

    /**
     * Jump time value in seconds
     */
    @Override
    public synchronized void seek(SeekMode mode, long time) {
        Logger.debug(TAG, "Jump time value: " + time);

        // Seeks are dropped until the player is prepared. onStart applies the pending seekTime
        // through this method once it is.
        if (mediaPlayer != null && mediaPlayer.isPrepared()) {
            try {
                // For live and timeshift, the range is the current program: position and duration
                // are measured from its start. In live, the duration is the time elapsed so far,
                // so a live seek can only go backwards. Example: 30 minutes into a live program, a
                // relative seek of -600 gives 1,200,000 ms. That is before the end, so the program
                // starts as timeshifted content at 1200 seconds.
                if (streamingState == PlaybackState.LIVE_STREAMING || streamingState == PlaybackState.TIMESHIFTED_STREAMING
                        || streamingState == PlaybackState.TIMESHIFTED_PAUSE) {
                    Program p = null;
                    if (streamingState == PlaybackState.LIVE_STREAMING) {
                        p = ContentCategory.getInstance().getLiveProgram(contentId);
                    } else {
                        p = ContentCategory.getInstance().getProgram(contentId);
                    }

                    if (p != null && RecordingManager.getInstance().getChannelExpiration(p.getChannelId()) != null) {
                        long start = p.getStartTime();
                        long position;
                        long duration;

                        if (streamingState == PlaybackState.LIVE_STREAMING) {
                            position = System.currentTimeMillis() - start;
                            duration = position;
                        } else {
                            position = mediaPlayer.getCurrentPosition();

                            if (p.isOnNow()) {
                                duration = System.currentTimeMillis() - start;
                            } else {
                                duration = p.getEndTime() - start;
                            }
                        }

                        long seekTime = calculateSeekTime(mode, time, position, duration);

                        // from live or a saved pause position, start timeshifted playout when seeking before the end,
                        // otherwise seek in the current timeshifted stream
                        if (streamingState == PlaybackState.LIVE_STREAMING || pausedPosition != null) {
                            if (seekTime < duration) {
                                pausedPosition = null;
                                try {
                                    startPlayback(ContentType.PROGRAM, p.getProgramId(), TimeUnit.MILLISECONDS.toSeconds(seekTime));
                                } catch (Exception e) {
                                    // If the timeshifted start fails for any reason, the live
                                    // channel plays instead. An exception from that fallback
                                    // reaches the outer catch and is logged.
                                    startPlayback(ContentType.CHANNEL, p.getChannelId(), null);
                                }
                            }
                        } else {
                            // Seeking to the end of a program that is still on air returns to the
                            // live channel.
                            if (p.isOnNow() && seekTime == duration) {
                                startPlayback(ContentType.CHANNEL, p.getChannelId(), null);
                            } else {
                                // update timeshifted tracking
                                if (timeshiftTracker != null) {
                                    // The tracker takes the new position first. When its flags
                                    // differ, the stream is restarted at that position rather than
                                    // seeked.
                                    timeshiftTracker.setDuration(seekTime);
                                    if ((timeshiftTracker.isPlayFromCb() && !timeshiftTracker.isMulticastActive())
                                            || (!timeshiftTracker.isPlayFromCb() && timeshiftTracker.isMulticastActive())) {
                                        startPlayback(contentType, contentId, TimeUnit.MILLISECONDS.toSeconds(seekTime));
                                        return;
                                    }
                                }

                                dispatchPlayerStatus(PlayerAction.SEEKING);
                                this.seekTime = seekTime;
                                // seekTime is remembered so the progress callback can check
                                // whether the player actually reached it.
                                mediaPlayer.seekTo(seekTime, duration);
                            }
                        }
                    } else {
                        Logger.error(TAG, "Program or timeshift info is null!!");
                    }
                } else if (streamingState == PlaybackState.ON_DEMAND_STREAMING || streamingState == PlaybackState.ON_DEMAND_PLAYOUT_PAUSE) {
                    // Durations come from the catalogue or the recording and are converted from
                    // seconds to milliseconds for clamping. Any other content type leaves 0, which
                    // clamps every target to 0.
                    long duration = 0;
                    if (contentType == ContentType.MOVIE) {
                        duration = ContentQueryManager.getInstance().getMediaById(contentId).getDurationSeconds();
                    } else if (contentType == ContentType.MOVIE_TRAILER) {
                        duration = ContentQueryManager.getInstance().getMediaById(contentId).getTrailerDurationSeconds();
                    } else if (contentType == ContentType.RECORDING) {
                        duration = RecordingManager.getInstance().getRecording(contentId).getDuration();
                    }

                    dispatchPlayerStatus(PlayerAction.SEEKING);

                    long position = calculateSeekTime(mode, time, mediaPlayer.getCurrentPosition(), TimeUnit.SECONDS.toMillis(duration));

                    this.seekTime = position;
                    // The offset is added after seekTime is stored. So seekTime stays relative to
                    // the content, while the player receives the stream position.
                    if (recordingOffset != -1) {
                        position += recordingOffset;
                    }

                    mediaPlayer.seekTo(position, duration);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception occurred in jump to time: ", e);
            }
        } else {
            Logger.warn("Skipping seek command since player not prepared!");
        }
    }

    /**
     * Calculate seek time for current position, duration and relative/absolute jump mode
     * 
     * @param mode - Jump mode
     * @param time - Jump time
     * @param position - Current position
     * @param duration - Total duration
     * @return Calculated seek time
     */
    private long calculateSeekTime(SeekMode mode, long time, long position, long duration) {
        // determine absolute seek time
        Long seekTime;

        // time is in seconds and the result is in milliseconds, clamped to the range 0 to
        // duration. Example: a relative -30 at position 20,000 gives -10,000, which clamps to 0.
        // An absolute 5000 with a duration of 3,600,000 clamps to 3,600,000.
        if (mode == SeekMode.ABSOLUTE) {
            seekTime = TimeUnit.SECONDS.toMillis(time);
        } else {
            // relative jump is converted in absolute seek
            seekTime = position + TimeUnit.SECONDS.toMillis(time);
        }
        if (seekTime < 0) {
            seekTime = 0l;
        }

        if (seekTime > duration) {
            seekTime = duration;
        }

        Logger.debug(TAG, "seek time calculated as: " + seekTime);

        return seekTime;
    }

    @Override
    public synchronized PlayerViewLayout getPlayerLayout() {
        return playerView;
    }

    /**
     * Returns the field itself, so callers see the renderers that initPlayerView added.
     */
    @Override
    public List<PlayerView> getSecondaryPlayers() {
        return subtitleRenderers;
    }

    /**
     * Returns whole seconds, preferring a saved live pause position over the player's position.
     * Returns -1 when no player exists.
     */
    @Override
    public long getCurrentPosition() {
        if (mediaPlayer != null) {
            if (pausedPosition != null) {
                return TimeUnit.MILLISECONDS.toSeconds(pausedPosition);
            }

            return TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition());
        }

        return -1;
    }

    @Override
    public AvailableTracks getAudioTracks() {
        return mediaPlayer != null ? mediaPlayer.getAvailableAudioStreams() : null;
    }

    @Override
    public synchronized void selectAudioTrack(int streamId) {
        if (mediaPlayer != null) {
            mediaPlayer.changeAudioStream(streamId);
        }
    }

    @Override
    public AvailableTracks getSubtitleTracks() {
        return mediaPlayer != null ? mediaPlayer.getAvailableSubtitleStreams() : null;
    }

    @Override
    public void selectSubtitleTrack(int streamId) {
        if (mediaPlayer != null) {
            mediaPlayer.changeSubtitleStream(streamId);
        }
    }

    /**
     * Returns a short label for the backend, not a stream address. It is null for the Geniatech
     * backend and for any type not listed.
     */
    @Override
    public String getCurrentUrl() {
        switch(MediaPlayerManager.selectedPlayer) {
        case NATIVE_PLAYER:
            return "Native";
        case SEN5_DVB_PLAYER:
            return "SEN5";
        case SEN5_SV_DVB_PLAYER:
            return "SEN5-SV";
        case GENIATECH_DVBT_PLAYER:
            return null;
        case EXO_PLAYER:
            return "Exo";
        case NEX_PLAYER:
            return "Nex";
        case SDMC_PLAYER:
            return "SDMC";
        case VERIMATRIX_PLAYER:
            return "VMX";
        case VISUAL_ON_PLAYER:
            return "VISUAL_ON_PLAYER";
        default:
            return null;        
        }
    }

    /**
     * Delegates to restartPlayback, which stops the current content and starts it again at the
     * pending seekTime.
     */
    @Override
    public void resetPlayer() {
        restartPlayback();
    }

    @Override
    public void onSurfaceReleased() {
        // The native player has nothing left to render on, so its stream is stopped.
        issuePlayerCommand(PlayerCommand.STOP);
    }

    @Override
    public synchronized void skipAdvertisement() {
        // Only a playing break whose ads may be skipped is ended; restartPlayback closes it and
        // goes on with the content.
        if (streamingState == PlaybackState.TA_PLAYING && advertisementBreaks != null && advertisementBreaks.canSkipAds()) {
            restartPlayback();
        }
    }

    /**
     * Runs once the stream is prepared and marks it so. A STOP requested during preparation takes
     * effect here instead of playing. Otherwise the player is muted in picture-in-picture mode,
     * PLAY is issued now that prepared is true, and the audio and subtitle preferences are set up
     * afterwards.
     */
    @Override
    @SuppressLint("NewApi")
    public synchronized void onStart() {
        prepared = true;

        if (stopOnPrepare) {
            Logger.debug(TAG, "Stop on prepare");
            issuePlayerCommand(PlayerCommand.STOP);
        } else {
            if (pipMode) {
                mediaPlayer.setVolume(0, 0);
            }
            issuePlayerCommand(PlayerCommand.PLAY);
            boolean seek = seekTime != null && mediaPlayer != null;
            
            Logger.debug(TAG, "Stream prepared, player is playing, checking if seek needed: " + seek + ", seekTime: " + seekTime);

            // The pending seek is applied after PLAY through seek, which requires the player
            // to report prepared.
            if (seek) {
                long seconds = TimeUnit.MILLISECONDS.toSeconds(seekTime);
                seek(SeekMode.ABSOLUTE, seconds);
            }

            setupStreams();
        }
    }

    /**
     * Every info callback is handled as an error, with no detailed message.
     */
    @Override
    public void onInfo(Object player, int infoKey, int extra) {
        handlePlayerError(player, infoKey, extra, null);
    }
    
    /**
     * Turns a player error into a PLAYER_ERROR or PIP_PLAYER_ERROR event, in most branches after
     * releasing the player. For the native player, code -38 only resets the player and sends
     * nothing. Other native codes release and report, marked scrambled when both codes equal the
     * DVB_SIGNAL_SCRAMBLED ordinal. On the SEN5 safeview backend, a no-signal code keeps the
     * player and just reports the error.
     */
    public void handlePlayerError(Object player, int infoKey, int extra, String detailedMessage) {
        Logger.warn(TAG, String.format("onError, error code: %d, extraCode: %d", infoKey, extra));
        
        if (player instanceof NativeMediaPlayer) {
            if (infoKey == -38) {
                Logger.error(TAG, "this is native player error, which occurs if you stop player while loading stream...");
                issuePlayerCommand(PlayerCommand.RESET);
                return;
            } else if (infoKey == -19 || infoKey == 100) {
                Logger.error(TAG, "this is native player error " + infoKey + " handler");
                // release() releases and nulls the player, so the release inside
                // releasePlayerWithError below is skipped; the error event is still sent.
                release();
            }
            
            // check if scrambled
            if (infoKey == PlayerPlayCommandException.FailureCause.DVB_SIGNAL_SCRAMBLED.ordinal()
                    && extra == PlayerPlayCommandException.FailureCause.DVB_SIGNAL_SCRAMBLED.ordinal()) {
                // dispatch error event - signal is scrambled
                releasePlayerWithError(new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.DVB_SIGNAL_SCRAMBLED,
                        "DVB signal is scrambled"));
            } else {
                // dispatch error event - unknown media playback error
                releasePlayerWithError(new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.GENERAL_ERROR, "Error code: " + infoKey +
                        ", extraCode: " + extra));
            }
        } else if(MediaPlayerManager.selectedPlayer == PlayerType.SEN5_SV_DVB_PLAYER) {
            if (infoKey == PlayerPlayCommandException.FailureCause.DVB_NO_SIGNAL.ordinal()) {
                // Set directly, so no status event is sent for this change.
                playerStatus = PlayerAction.STOPPED;
                // dispatch error event - media playback error
                dispatchPlayerError(new PlayerPlayCommandException(
                        PlayerPlayCommandException.FailureCause.DVB_NO_SIGNAL,
                        "No DVB signal"));
            } else if (infoKey == PlayerPlayCommandException.FailureCause.DVB_CAS_ERROR.ordinal()) {
                // dispatch error event - media playback error
                releasePlayerWithError(new PlayerPlayCommandException(
                        PlayerPlayCommandException.FailureCause.DVB_CAS_ERROR,
                        detailedMessage != null ? detailedMessage : "Error code: " + infoKey + ", extraCode: " + extra));
            } else {
                // dispatch error event - unknown media playback error
                releasePlayerWithError(new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.GENERAL_ERROR, "Error code: " + infoKey +
                           ", extraCode: " + extra));
            }
        } else {
            // dispatch error event - unknown media playback error
            releasePlayerWithError(new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.GENERAL_ERROR, "Error code: " + infoKey +
                    ", extraCode: " + extra));
        } 
    }

    /**
     * Releases before dispatching, so listeners handling the error find no active player.
     */
    private synchronized void releasePlayerWithError(Throwable e) {
        issuePlayerCommand(PlayerCommand.RELEASE);
        dispatchPlayerError(e);
    }

    /**
     * The event type follows pipMode, so the main player and a picture-in-picture player report on
     * separate channels.
     */
    private synchronized void dispatchPlayerError(Throwable e) {
        if (pipMode) {
            EventBus.getInstance().dispatch(EventType.PIP_PLAYER_ERROR, new PlayerErrorEvent(e));
        } else {
            EventBus.getInstance().dispatch(EventType.PLAYER_ERROR, new PlayerErrorEvent(e));
        }
    }

    /**
     * Handles the end of the current stream. The progress callback also calls it when the
     * timeshift position passes the recording's length. Timeshift playback is stopped and reported
     * FINISHED. On-demand content is stopped. During an ad break the next ad plays, or the content
     * resumes once no ad remains.
     */
    @Override
    public synchronized void onResume() {
        if (streamingState == PlaybackState.TIMESHIFTED_STREAMING) {
            // The content id is captured now. If playback has switched to other content by the
            // time the thread gets the lock, nothing is stopped.
            final String finishedContentId = contentId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MediaPlayerManager.this) {
                        if (finishedContentId != null && finishedContentId.equals(contentId)) {
                            issuePlayerCommand(PlayerCommand.STOP);
                            dispatchPlayerStatus(PlayerAction.FINISHED);
                        }
                    }
                }
            }).start();
        } else if (streamingState == PlaybackState.ON_DEMAND_STREAMING) {
            issuePlayerCommand(PlayerCommand.STOP);
        } else if (streamingState == PlaybackState.TA_PLAYING) {
            // The ad that just ended is recorded as watched before the next unwatched ad is looked
            // up.
            if (advertisementBreaks.hasMoreAds()) {
                advertisementBreaks.markAdWatched();
                mediaResources = advertisementBreaks.getNextAds();

                if (mediaResources == null || mediaResources.isEmpty()) {
                    restartPlayback();
                } else {
                    try {
                        playStream();
                    } catch (PlayerPlayCommandException e) {
                        restartPlayback();
                    }
                }
            } else {
                EventBus.getInstance().dispatch(EventType.ADVERTISEMENT_PROGRESS_CHANGED,
                        new AdvertisementProgressChangedEvent(advertisementBreaks.getRemainingAdTime(), advertisementBreaks.canSkipAds(), true));

                restartPlayback();
            }
        }
    }

    private void restartPlayback() {
        // seekTime is copied first because the STOP issued by stop() clears it.
        // advertisementBreaks must be set: completeBreak marks the current ad watched and records
        // the break, so the restart does not hit the same break again. Only the listed checked
        // exceptions are caught.
        Long seekTimeBackup = seekTime;
        try {
            stop();
            advertisementBreaks.completeBreak();
            startPlayback(contentType, contentId, seekTimeBackup);
        } catch (PlayerPlayCommandException | ContentNotPurchasedException | ContentParentalyLockedException | ProgramBarredException
                | PlayoutOnMobileNetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports SEEK, then calls resume. resume acts only from a pause state, so this continues
     * playback only when the seek was made while paused.
     */
    @Override
    public synchronized void onFinish() {

        dispatchPlayerStatus(PlayerAction.SEEK);

        try {
            resume();
        } catch (Exception e) {
            Logger.error(TAG, "Exception occurred in on seek complete: ", e);
        }
    }

    /**
     * Reports PLAYING. dispatchPlayerStatus drops it if PLAYING was already the last status.
     */
    @Override
    public void onStop() {
        dispatchPlayerStatus(PlayerAction.PLAYING);
    }

    /*
     * Dispatches playback progress for the current streaming state and handles program changes.
     */
    @Override
    public void onPause() {
        // Called both by the player and by the once-a-second poller. Live progress is the
        // wall-clock time since the program started, capped at the program's length, and it is
        // sent as both the current and the live position. Example: 25 minutes into a 60-minute
        // program sends 1500 and 1500 out of 3600.
        try {
            if (streamingState == PlaybackState.LIVE_STREAMING) {
                Program p = ContentCategory.getInstance().getLiveProgram(contentId);

                if (p != null) {
                    long start = p.getStartTime();
                    long totalDuration = p.getEndTime() - start;
                    long currentDuration = System.currentTimeMillis() - start;
                    currentDuration = Math.min(currentDuration, totalDuration);

                    int currentDurationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(currentDuration);
                    int totalDurationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(totalDuration);

                    if (pipMode) {
                        EventBus.getInstance().dispatch(EventType.PIP_PLAYER_PROGRESS_CHANGED,
                                new PlayerProgressChangedEvent(currentDurationInSeconds, currentDurationInSeconds, totalDurationInSeconds, contentId,
                                        p.getProgramId()));
                    } else {
                        EventBus.getInstance().dispatch(EventType.PLAYER_PROGRESS_CHANGED,
                                new PlayerProgressChangedEvent(currentDurationInSeconds, currentDurationInSeconds, totalDurationInSeconds, contentId,
                                        p.getProgramId()));
                    }
                    handleProgramStart(p);
                }
            } else if (streamingState == PlaybackState.TIMESHIFTED_STREAMING || streamingState == PlaybackState.TIMESHIFTED_PAUSE) {
                // Timeshift progress sends the player position (or the saved pause position), how
                // far the live program has got, and the program's length, all in seconds.
                Program p = ContentCategory.getInstance().getProgram(contentId);
                if (recording == null) {
                    recording = RecordingManager.getInstance().getTimeshiftRecording(contentId);
                }

                if (p != null && recording != null) {
                    long liveStart = p.getStartTime();
                    long liveTotalDuration = p.getEndTime() - liveStart;
                    long liveCurrentDuration = System.currentTimeMillis() - liveStart;
                    liveCurrentDuration = Math.min(liveCurrentDuration, liveTotalDuration);
                    long timeshiftTotalDuration = recording.getEnd().getTime() - recording.getStart().getTime();
                    long currentDuration = mediaPlayer.getCurrentPosition();

                    if (pausedPosition != null) {
                        currentDuration = pausedPosition;
                    }

                    // Passing the end of the recording is handled as the end of the stream.
                    if (currentDuration > recording.getEnd().getTime() - recording.getStart().getTime()) {
                        onResume();
                    }

                    // A pending seek counts as done when the position is within 40 seconds of it.
                    // Otherwise the target is reported for this tick so the displayed position
                    // does not jump back. Here seekTime is cleared in both branches. Example:
                    // seekTime 1,200,000 against a position of 1,190,000 differs by 10 seconds, so
                    // the seek counts as done.
                    if (seekTime != null) {
                        int difference = Math.abs(((int) TimeUnit.MILLISECONDS.toSeconds(seekTime) - (int) TimeUnit.MILLISECONDS.toSeconds(currentDuration)));

                        Logger.debug(TAG, "Current: " + currentDuration);
                        Logger.debug(TAG, "SeekTime: " + seekTime);
                        Logger.debug(TAG, "LiveCurrentDuration: " + liveCurrentDuration);
                        Logger.debug(TAG, "Difference: " + difference);
                        Logger.debug(TAG, "Total duration: " + timeshiftTotalDuration);

                        if (difference >= 0 && difference <= 40) {
                            Logger.debug(TAG, "Seek OK     difference: " + difference);
                            seekTime = null;
                        } else {
                            Logger.debug(TAG, "it seems that seek didn't work...   difference: " + difference);
                            currentDuration = seekTime;
                            seekTime = null;
                        }
                    }

                    if (pipMode) {
                        EventBus.getInstance().dispatch(EventType.PIP_PLAYER_PROGRESS_CHANGED,
                                new PlayerProgressChangedEvent(TimeUnit.MILLISECONDS.toSeconds(currentDuration), TimeUnit.MILLISECONDS
                                        .toSeconds(liveCurrentDuration), TimeUnit.MILLISECONDS.toSeconds(liveTotalDuration), contentId));
                    } else {
                        Logger.debug(TAG, "EventType.PLAYER_PROGRESS_CHANGED");
                        Logger.debug(TAG, "current: " + currentDuration);
                        Logger.debug(TAG, "liveCurrentDuration: " + liveCurrentDuration);
                        Logger.debug(TAG, "liveTotalDuration: " + liveTotalDuration);

                        EventBus.getInstance().dispatch(EventType.PLAYER_PROGRESS_CHANGED,
                                new PlayerProgressChangedEvent(TimeUnit.MILLISECONDS.toSeconds(currentDuration), TimeUnit.MILLISECONDS
                                        .toSeconds(liveCurrentDuration), TimeUnit.MILLISECONDS.toSeconds(liveTotalDuration), contentId));
                    }
                    handleProgramStart(p);
                }

                // Leaving the timeshift window switches to the live channel. With live set to
                // true, the check is whether the recording's end still lies within the window.
                if (!isInsideTimeshiftWindow(recording, true)) {
                    if (recording != null)
                        startPlayback(ContentType.CHANNEL, recording.getChannelId(), null);
                }
            } else if (streamingState == PlaybackState.ON_DEMAND_STREAMING) {
                // Break keys are compared with the position in whole seconds. A matching break
                // that has not been watched switches to ad playback. seekTime keeps the content
                // position in seconds, and restartPlayback later passes it to startPlayback as the
                // seek time.
                long absolutePosition = TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition());

                // Check if an advertisement break starts at the current position
                if (advertisementBreaks != null && advertisementBreaks.hasBreakAt(absolutePosition)) {
                    advertisementBreaks.selectBreak(absolutePosition);
                    mediaResources = advertisementBreaks.getNextAds();

                    if (mediaResources != null && !mediaResources.isEmpty()) {
                        // There is advertising, play it
                        setStreamingState(PlaybackState.TA_PLAYING);
                        seekTime = absolutePosition;
                        playStream();
                        return;
                    }
                }

                long currentDuration = mediaPlayer.getCurrentPosition();
                Long totalDuration = null;
                if (contentType == ContentType.MOVIE) {
                    totalDuration = (long) mediaPlayer.getDurationInMillis();
                } else if (contentType == ContentType.MOVIE_TRAILER) {
                    totalDuration = (long) mediaPlayer.getDurationInMillis();
                } else if (contentType == ContentType.RECORDING) {
                    totalDuration = RecordingManager.getInstance().getRecording(contentId).getDuration();
                }

                if (totalDuration != null) {
                    // Recording positions are made relative to the content by subtracting the
                    // offset.
                    if (contentType == ContentType.RECORDING) {
                        currentDuration = mediaPlayer.getCurrentPosition() - recordingOffset;
                    }

                    if (seekTime != null) {
                        int difference = Math.abs(((int) TimeUnit.MILLISECONDS.toSeconds(seekTime) - (int) TimeUnit.MILLISECONDS.toSeconds(currentDuration)));
                        if (difference >= 0 && difference <= 40) {
                            seekTime = null;
                        } else {
                            currentDuration = seekTime;
                        }
                    }

                    // dispatch progress
                    if (contentType == ContentType.RECORDING) {
                        // Playout stops once the relative position passes the recording's
                        // duration.
                        int current = (int) (RecordingManager.getInstance().getRecording(contentId).getDuration() - currentDuration);
                        if (current < 0) {
                            issuePlayerCommand(PlayerCommand.STOP);
                        }
                    }

                    // On-demand content has no live position, so -1 is sent in its place.
                    EventBus.getInstance().dispatch(
                            pipMode ? EventType.PIP_PLAYER_PROGRESS_CHANGED : EventType.PLAYER_PROGRESS_CHANGED,
                            new PlayerProgressChangedEvent(TimeUnit.MILLISECONDS.toSeconds(currentDuration), -1, TimeUnit.MILLISECONDS
                                    .toSeconds(totalDuration), contentId));
                }
            } else if (streamingState == PlaybackState.INIT) {
                // Before playback starts, a channel still gets live progress. handleProgramStart
                // also runs here, so the program checks apply to whatever is on air.
                Program p = null;
                if (contentType == ContentType.CHANNEL)
                    p = ContentCategory.getInstance().getLiveProgram(contentId);
                else if (contentType == ContentType.PROGRAM)
                    p = ContentCategory.getInstance().getProgram(contentId);

                if (contentType == ContentType.CHANNEL && p != null) {
                    long start = p.getStartTime();
                    long totalDuration = p.getEndTime() - start;
                    long currentDuration = System.currentTimeMillis() - start;
                    currentDuration = Math.min(currentDuration, totalDuration);

                    int currentDurationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(currentDuration);
                    int totalDurationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(totalDuration);

                    if (pipMode) {
                        EventBus.getInstance().dispatch(EventType.PIP_PLAYER_PROGRESS_CHANGED,
                                new PlayerProgressChangedEvent(currentDurationInSeconds, currentDurationInSeconds, totalDurationInSeconds, contentId,
                                        p.getProgramId()));
                    } else {
                        EventBus.getInstance().dispatch(EventType.PLAYER_PROGRESS_CHANGED,
                                new PlayerProgressChangedEvent(currentDurationInSeconds, currentDurationInSeconds, totalDurationInSeconds, contentId,
                                        p.getProgramId()));
                    }
                    handleProgramStart(p);
                }
            } else if (streamingState == PlaybackState.TA_PLAYING) {
                // Each call advances the break counter by one. When the counter reaches the break
                // duration, a final ad progress event with the end flag is sent and the content
                // restarts.
                advertisementBreaks.advanceAdPosition();

                if (advertisementBreaks.hasMoreAds()) {
                    EventBus.getInstance().dispatch(EventType.ADVERTISEMENT_PROGRESS_CHANGED,
                            new AdvertisementProgressChangedEvent(advertisementBreaks.getRemainingAdTime(), advertisementBreaks.canSkipAds()));
                } else {
                    EventBus.getInstance().dispatch(EventType.ADVERTISEMENT_PROGRESS_CHANGED,
                            new AdvertisementProgressChangedEvent(advertisementBreaks.getRemainingAdTime(), advertisementBreaks.canSkipAds(), true));
                    restartPlayback();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception occurred in progress change: ", e);
        }
    }

    /**
     * Runs the program-change checks once per program id. A program that is parentally locked,
     * barred, or a pay-per-view program that is unavailable or not yet bought stops playout, stops
     * instant recordings on its channel and sends the matching event. Store errors are swallowed,
     * so playback continues when the store cannot answer. The recording sweep below runs on every
     * call, not only on changes.
     */
    private void handleProgramStart(Program p) {
        if (!p.getProgramId().equals(lastProgramId)) {
            boolean program_started = true;

            // dispatch event that parentaly locked program started to play
            if (ParentalControl.isLocked(p, p.getChannelId())) {
                Logger.debug(TAG, "Parentaly locked program started to play, stop playout and stop possible instant timeshiftRecording on this channel");
                issuePlayerCommand(PlayerCommand.STOP);
                stopInstantRecordings(p.getChannelId());
                EventBus.getInstance().dispatch(EventType.PARENTAL_PROGRAM_SHOWN, new ParentalProgramShownEvent(contentType, contentId));
                program_started = false;
            }

            // dispatch event that barred program started to play
            if (p.isBarred()) {
                Logger.debug(TAG, "Barred program started to play, stop playout and stop possible instant timeshiftRecording on this channel");
                issuePlayerCommand(PlayerCommand.STOP);
                stopInstantRecordings(p.getChannelId());
                EventBus.getInstance().dispatch(EventType.BARRED_PROGRAM_SHOWN, new BarredProgramShownEvent(p));
                program_started = false;
            }

            // dispatch event that paid program started to play
            if (program_started) {
                try {
                    Product product = StoreManager.getInstance().getProduct(String.valueOf(p.getProgramId()), ProductType.PAY_PER_VIEW);
                    switch (product.getAvailability()) {
                    case UNAVAILABLE:
                    case UNAVAILABLE_BUT_VISIBLE:
                    case PURCHASABLE:
                        Logger.debug(TAG, "Current program is " + product.getAvailability().toString()
                                + ". Stop playout and stop possible instant timeshiftRecording on this channel");
                        try {
                            issuePlayerCommand(PlayerCommand.STOP);
                            stopInstantRecordings(p.getChannelId());

                            EventBus.getInstance().dispatch(EventType.PURCHASE_RESTRICTED_PROGRAM_SHOWN,
                                    new PurchaseRestrictedEvent(product.getAvailability(), p.getProgramId(), ContentType.PROGRAM));
                        } catch (Exception e2) {
                        }
                        program_started = false;
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                }
            }

            if (program_started && stbMode
                    && (streamingState == null || streamingState == PlaybackState.INIT)
                    && playerStatus != null
                    && !((playerStatus == PlayerAction.STOPPED) || (playerStatus == PlayerAction.PAUSE) || (playerStatus == PlayerAction.PAUSED))) {
            }
        }

        // stop running instant recordings
        try {
            // Stops every in-progress instant recording when this program's channel has recording
            // disabled. A failure on one recording is logged and the loop moves on.
            for (RecordingItem ri : RecordingManager.getInstance().getRecordings()) {
                try {
                    if (ri.isInProgress() && ri.getType() == RecordingType.INSTANT
                            && !ContentManager.getInstance().getChannel(p.getChannelId()).isRecordingEnabled()) {
                        Logger.info(TAG, "Stopping instant timeshiftRecording...");
                        RecordingManager.getInstance().stopRecording(ri.getRecordingId());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        lastProgramId = p.getProgramId();
    }

    /**
     * Starts the poller only when playback is not running and no poller is already running. The
     * loop calls onPause under the manager lock once a second. It ends as soon as playerStatus
     * becomes anything else, such as PLAY or PLAYING.
     */
    private void updateProgress() {
        if (playerStatus == null || playerStatus == PlayerAction.STOPPED || playerStatus == PlayerAction.PAUSE || playerStatus == PlayerAction.PAUSED) {
            if (progressUpdater == null || progressUpdater.getStatus() != AsyncTask.Status.RUNNING) {
                progressUpdater = new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {

                    @Override
                    public Boolean run() throws Exception {
                        while (true) {
                            if (playerStatus == null || playerStatus == PlayerAction.STOPPED || playerStatus == PlayerAction.PAUSE
                                    || playerStatus == PlayerAction.PAUSED) {
                                synchronized (MediaPlayerManager.this) {
                                    onPause();
                                }
                                Thread.sleep(1000);
                            } else {
                                break;
                            }
                        }

                        return true;
                    }
                }, new ResponseCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean r) {
                        Logger.debug(TAG, "For non playing stream, progress updater finished.");
                    }
                });
                progressUpdater.execute();
            }
        }
    }

    /**
     * A failure on one recording is logged, and the remaining recordings are still checked.
     */
    private void stopInstantRecordings(String channelId) {
        try {
            for (RecordingItem ri : RecordingManager.getInstance().getChannelRecordings(channelId)) {
                try {
                    if (ri.isInProgress() && ri.getType() == RecordingType.INSTANT) {
                        RecordingManager.getInstance().stopRecording(ri.getRecordingId());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Checks if stream is inside timeshift window starting from offset timeshift window duration till now
     * 
     * @param live
     *            True if this recordings program is live
     * @return True if stream is inside timeshift recording window
     */
    private boolean isInsideTimeshiftWindow(RecordingItem ri, boolean live) {
        boolean isInside = false;

        if (ri != null) {
            try {
                ChannelExpiration cd = RecordingManager.getInstance().getChannelExpiration(ri.getChannelId());

                // Returns false when the channel has no timeshift settings or on any error.
                // Example with a 7200-second window: a recording that started 90 minutes ago
                // passes the start check. For the live check, its end must be later than two hours
                // ago.
                if (cd != null) {
                    Date now = Clock.now();

                    // current time minus timeshift recording window duration
                    if (live) {
                        isInside = ri.getEnd().after(Clock.add(now, Calendar.SECOND, -cd.getTimeshiftWindow()));
                    } else {
                        isInside = now.after(ri.getStart()) && ri.getStart().after(Clock.add(now, Calendar.SECOND, -cd.getTimeshiftWindow()));
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception occurred in check stream inside window: ", e);
            }
        }

        return isInside;
    }

    /**
     * Issue player command which can be one from list RELEASE, RESET, STOP, PLAY
     */
    private void issuePlayerCommand(PlayerCommand playerCommand) {
        Logger.debug(TAG, "issuePlayerCommand " + playerCommand + ", lastPlayerCommand " + lastPlayerCommand);

        // A command equal to the last one carried out is skipped, with two exceptions: RESET, and
        // STOP while stopOnPrepare is set. lastPlayerCommand is updated only when a command
        // actually runs.
        if (mediaPlayer == null) {
            Logger.info(TAG, "Skipping player command " + playerCommand + " since player not set");
        } else if (lastPlayerCommand == playerCommand && !(playerCommand == PlayerCommand.STOP && stopOnPrepare) 
                && playerCommand != PlayerCommand.RESET) {
            Logger.info(TAG, "Skipping player command " + playerCommand + " since it was issue just before");
        } else {
            Logger.info(TAG, "Issue player command: " + playerCommand);

            switch (playerCommand) {
                // Clears per-stream state and drops the player reference, so initPlayer builds a
                // new player on the next start.
                case RELEASE:
                    if (mediaPlayer != null) {
                        Logger.info(TAG, "release called");
                        mediaPlayer.release();
                        seekTime = null;
                        prepared = false;
                        pausedPosition = null;
                        recording = null;
                        mediaPlayer = null;
                    }
                    break;
                // prepared stays false until the next onStart.
                case RESET:
                    prepared = false;
                    mediaPlayer.reset();
                    break;
                case PLAY:
                    // A PLAY before preparation is dropped; onStart issues it again once the
                    // stream is prepared.
                    if (prepared) {
                        mediaPlayer.play();
                    } else {
                        Logger.info(TAG, "skipping play command: player not prepared");
                    }
                    break;
                // When prepared, all per-stream state is cleared, the state returns to INIT, and
                // the dispatched STOPPED status starts the poller. If the player does not yet
                // report prepared, it is stopped later through stopOnPrepare. Before onStart, only
                // stopOnPrepare is set, so onStart stops instead of playing.
                case STOP:
                    try {
                        if (prepared) {
                            seekTime = null;
                            prepared = false;
                            pausedPosition = null;
                            recording = null;
                            setStreamingState(PlaybackState.INIT);
                            mediaResources = new ArrayList<MediaResource>();
                            if (mediaPlayer.isPrepared()) {
                                mediaPlayer.stop();
                            } else {
                                stopOnPrepare = true;
                            }

                            dispatchPlayerStatus(PlayerAction.STOPPED);
                            updateProgress();
                        } else {
                            Logger.info(TAG, "skipping stop command: player not prepared, will stop when ready");
                            stopOnPrepare = true;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception occurred in stop stream.", e);
                    }
                    break;
            }

            lastPlayerCommand = playerCommand;
        }
    }

    /**
     * Resets the player, then tries the resources in order and stops at the first whose
     * preparation does not throw. Every resource tried is removed from mediaResources, whether or
     * not it worked. Preparation finishes later through onStart. Throws
     * NO_AVAILABLE_MEDIARESOURCES_LEFT for an empty list and GENERAL_ERROR when every candidate
     * failed.
     */
    private void playStream() throws PlayerPlayCommandException {
        Logger.info(TAG, "PlayStream calling player reset!");
        try {
            issuePlayerCommand(PlayerCommand.RESET);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        boolean success = false;

        // try to play media resources
        if (mediaResources != null && !mediaResources.isEmpty()) {
            Iterator<MediaResource> iterator = mediaResources.iterator();
            while (iterator.hasNext()) {
                MediaResource mr = iterator.next();

                try {
                    iterator.remove();

                    if (mr.isPrepareRequired()) {
                        mr.prepare();
                    }

                    String url = mr.getSrc();

                    if (timeshiftTracker != null) {
                        // While the timeshift tracker is active, the URL comes from the tracker
                        // instead of the resource.
                        url = timeshiftTracker.resolveUrl(mr);
                    }

                    Logger.info(TAG, "Trying to play stream --> " + url);
                    mediaPlayer.prepareStream(url, mr.getStreamProtocol());
                    success = true;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception occurred on prepare stream: ", e);
                }

                if (success) {
                    break;
                }
            } // for each media resource
        } else {
            throw new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.NO_AVAILABLE_MEDIARESOURCES_LEFT,
                    "No more media resources found for streaming...");
        }

        if (!success) {
            throw new PlayerPlayCommandException(PlayerPlayCommandException.FailureCause.GENERAL_ERROR,
                    "Media resource found but unknown error occurred.");
        }

        Logger.info(TAG, "Playing stream started with success");

    }

    /**
     * The commands that issuePlayerCommand carries out; each one is recorded as lastPlayerCommand
     * after it runs.
     */
    private enum PlayerCommand {
        RELEASE, RESET, STOP, PLAY
    }

    /**
     * Uses the same duplicate suppression as dispatchPlayerStatus and attaches a cause, but a
     * PAUSE sent here does not start the poller.
     */
    private void dispatchPlayerStatusWithCause(PlayerAction newStatus, PlayerStatusChangedEvent.Cause cause) {
        if (newStatus == null) {
            return;
        }

        if (playerStatus != newStatus) {
            playerStatus = newStatus;
            
            if (pipMode) {
                EventBus.getInstance().dispatch(EventType.PIP_PLAYER_STATUS_CHANGED, new PlayerStatusChangedEvent(newStatus, cause, contentId, contentType));
            } else {
                EventBus.getInstance().dispatch(EventType.PLAYER_STATUS_CHANGED, new PlayerStatusChangedEvent(newStatus, cause, contentId, contentType));
            }
        } else {
            Logger.info(
                    TAG,
                    String.format("Wont dispatchPlayerStatusChangedEvent %s with cause %s since status didn't actually change", newStatus, cause));
        }
    }

    /**
     * Ignores null, and does not re-send a status equal to the last one. A new PAUSE also starts
     * the progress poller.
     */
    private void dispatchPlayerStatus(PlayerAction newStatus) {
        if (newStatus == null) {
            return;
        }

        if (playerStatus != newStatus) {
            playerStatus = newStatus;
            
            if (pipMode) {
                EventBus.getInstance().dispatch(EventType.PIP_PLAYER_STATUS_CHANGED, new PlayerStatusChangedEvent(newStatus, contentId, contentType));
            } else {
                EventBus.getInstance().dispatch(EventType.PLAYER_STATUS_CHANGED, new PlayerStatusChangedEvent(newStatus, contentId, contentType));
            }

            if (newStatus == PlayerAction.PAUSE) {
                updateProgress();
            }
        } else {
            Logger.info(TAG, String.format("Wont dispatchPlayerStatusChangedEvent %s since status didn't actually change", newStatus));
        }

    }

    /**
     * Logging out releases the player, and application pause and resume stop and restart the
     * poller. A HARD parental level re-checks the current content. If it is locked, it is stopped
     * and STOPPED is dispatched with cause PARENTAL_CONTROL. Any other level leaves playout
     * running.
     */
    @Override
    public void onEvent(EventType eventType, Event event) {
        if (eventType == EventType.USER_LOGGED_OUT) {
            release();
        } else if (eventType == EventType.PARENTAL_LOCKED && event instanceof Severity) {
            Severity parentalStatus = (Severity) event;

            if (parentalStatus.getLevel() == Severity.SeverityLevel.HARD) {
                // parental control reset by user:
                // if currently playing content is parentaly locked
                // reject playback
                try {
                    ContentOptionsProvider.getInstance().checkParentalLock(contentId, contentType);

                    Logger.info(TAG, "User reset parental lock, but content isn't under parental control, wont change playout status");
                } catch (ContentParentalyLockedException e) {
                    Logger.warn(TAG, "User reset parental lock, stoppping stream since it's under parental control!");
                    issuePlayerCommand(PlayerCommand.STOP);
                    dispatchPlayerStatusWithCause(PlayerAction.STOPPED, PlayerStatusChangedEvent.Cause.PARENTAL_CONTROL);
                }
            } else {
                // parental control reset by system, do not stop streaming
                Logger.warn(TAG, "System reset parental lock, wont stop playout just now");
            }
        } else if (eventType == EventType.APPLICATION_PAUSED) {
            if (progressUpdater != null) {
                progressUpdater.cancel(true);
            }
        } else if (eventType == EventType.APPLICATION_RESUMED) {
            updateProgress();
        }
    }

    /**
     * Joins the middleware address and the grant path from configuration. It then fills the
     * {regionId}, {userId} and {deviceUid} placeholders with the region id, the profile id and the
     * device model name. user must not be null.
     */
    private static String buildDrmUrl(User user)  {
        ConfigurationStore configurationStore = ConfigurationManager.getInstance();

        String url = configurationStore.get("local.MIDDLEWARE_ADDRESS", String.class)
                + configurationStore.get("local.REQUEST_DRM_GRANT_URL", String.class);

        return url.replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()))
                .replace("{deviceUid}", DeviceManager.getInstance().getModelName());
    }

    /**
     * Remembers timeshift history on the channel of the given program
     * 
     * @param programId - Id of the program whose channel history is remembered
     * @throws RestApiException if some API error occurred
     * @throws NoUserLoggedInException if user is not logged in
     * @throws ProgramNotFoundException if the program is not found
     */
    @Override
    public void playProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException {
        // Stores the current position in seconds together with the program title as the channel's
        // history, replacing any earlier entry for that channel. The title is masked when the
        // program is parentally locked. Nothing is started or stopped here.
        Program program = ContentCategory.getInstance().getProgram(programId);
        long positionInSeconds = getCurrentPosition();
        String id = program.getChannelId();
        TimeshiftHistory th = new TimeshiftHistory(ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()),
                positionInSeconds, program.getProgramId());
        timeshiftHistories.put(id, th);
        Logger.debug(TAG, "Saved timeshift history " + th + " on channel id " + id);
    }

    /**
     * Gets remembered timeshift-history on given channel, or null if none
     * 
     * @param channelId - Channel id
     */
    @Override
    public TimeshiftHistory getTimeshiftHistory(String channelId) {
        // An entry whose program has left the timeshift window is removed on read, so a stale
        // history is dropped the first time it is looked up.
        TimeshiftHistory th = MediaPlayerManager.timeshiftHistories.get(channelId);
        
        if (th != null) {
            if (RecordingManager.getInstance().isInTimeshiftWindow(th.getProgramId())) {
                Logger.debug(TAG, "Returning timeshift history " + th);
            } else {
                // remove timeshift history because program is not timeshiftable
                Logger.debug(TAG, "Removing timeshift history because program is not timeshiftable " + th);
                MediaPlayerManager.timeshiftHistories.remove(channelId);
                th = null;
            }
        }
        
        return th;
    }

    /**
     * Removes remembered timeshift history on given channel
     * 
     * @param channelId - Channel id
     */
    @Override
    public void clearTimeshiftHistory(String channelId) {
        // Removing a channel with no entry does nothing.
        Logger.debug(TAG, "Remove timeshift history for channel id " + channelId);
        MediaPlayerManager.timeshiftHistories.remove(channelId);
    }
    
    /**
     * For channels, the preferred audio and subtitle languages come from the channel details,
     * fetched in the background. They are applied only if the player is still prepared when the
     * fetch returns. Other content goes straight to the country-code fallback.
     */
    private void setupStreams() {
        if (contentType == ContentType.CHANNEL) {
            channelLoader = new AsyncLibraryTask<ChannelDetails>(new AsyncWork<ChannelDetails>() {
                @Override
                public ChannelDetails run() throws Exception {
                    return ContentManager.getInstance().getChannelDetails(contentId);
                }
            }, new ResponseCallback<ChannelDetails>() {
                @Override
                public void onSuccess(ChannelDetails result) {
                    currentChannel = result;
                    if (mediaPlayer != null && mediaPlayer.isPrepared()) {
                        applyStreamPreference(currentChannel.getAudioLanguage(), StreamType.AUDIO);
                        applyStreamPreference(currentChannel.getSubtitleLanguage(), StreamType.SUBTITLE);
                    }
                }
            });
            channelLoader.execute();
        } else {
            applyStreamPreference(null, StreamType.AUDIO);
            applyStreamPreference(null, StreamType.SUBTITLE);
        }
    }
    
    /**
     * Returns the first track whose language matches, ignoring case. Returns null for a null code,
     * null tracks, or no match.
     */
    private StreamOption findStream(String countryCode, AvailableTracks tracks) {
        if (countryCode != null && tracks != null) {
            for (StreamOption so : tracks.getTracks()) {
                if (countryCode.equalsIgnoreCase(so.getLanguage())) {
                    return so;
                }
            }
        }
        
        return null;
    }
    
    /**
     * @return Current channel if content type is live.
     */
    @Override
    public ChannelDetails getCurrentChannel() {
        return currentChannel;
    }
    
    /**
     * @return Current content id
     */
    @Override
    public String getCurrentContentId() {
        return contentId;
    }
    
    private static enum StreamType {
        AUDIO,
        SUBTITLE
    }

    /**
     * Does nothing unless the logged-in user has automatic selection on for this stream type. The
     * preferred language is tried first, then the device country code. If neither matches, the
     * player's current track is left as it is.
     */
    private void applyStreamPreference(String preferredCountry, StreamType streamType) {
        AvailableTracks availableStreams = null;
        boolean autoSelectEnabled = false;
        User loggedUser = null;
        
        try {
            loggedUser = UserManager.getInstance().getCurrentUser();
        } catch (NoUserLoggedInException e) {
            e.printStackTrace();
        } 
        
        Log.d(TAG, "setupStream: " + streamType);
        switch (streamType) {
            case AUDIO:
                availableStreams = getAudioTracks();
                autoSelectEnabled = loggedUser != null ? loggedUser.isAutoAudio() : false;
                break;
            case SUBTITLE:
                availableStreams = getSubtitleTracks();
                autoSelectEnabled = loggedUser != null ? loggedUser.isAutoSub() : false;
                break;
        }

        // Auto disabled
        if (!autoSelectEnabled) {
            Log.d(TAG, "setupStream: Auto disabled. do nothing.");
            return;
        }

        // If preferred content identifier is not set or preferred content not available
        if (preferredCountry == null) {
            Log.d(TAG, "setupStream: No language persisted or preferred");
            setupAutoStream(streamType, availableStreams); 
        } else {
            StreamOption stream = findStream(preferredCountry, availableStreams);
            
            if (stream != null) {
                Log.d(TAG, "setupStream: Stream available");
                applyStream(stream, streamType);
            } else {
                Log.d(TAG, "setupStream: Stream unavailable. Fallback to auto");
                setupAutoStream(streamType, availableStreams);
            }
        }
    }

    /**
     * Matches the localization country code against the track languages. A null result leaves the
     * current selection unchanged.
     */
    private void setupAutoStream(StreamType streamType, AvailableTracks availableStreams) {
        Log.d(TAG, "setupAutoStream: " + streamType);
        String preferredId;

        preferredId = LocalizationManager.getInstance().getCountryCode();
        StreamOption preferred;

        Log.d(TAG, "setupAutoStream: Check streams.");
        preferred = findStream(preferredId, availableStreams);
        applyStream(preferred, streamType);
    }

    /**
     * A null option selects nothing; the track already chosen by the player stays.
     */
    private void applyStream(StreamOption streamOption, StreamType streamType) {
        Log.d(TAG, "setStream: " + (streamOption != null ? "Set stream: " + streamOption.getLanguage() : "Set default stream"));

        if (streamOption != null) {
            switch (streamType) {
                case AUDIO:
                    selectAudioTrack(streamOption.getId());
                    break;
                case SUBTITLE:
                    selectSubtitleTrack(streamOption.getId());
                    break;
            }
        }
    }

    /**
     * Tracks the ad breaks of one content item. The caller compares break positions in seconds. A
     * break is selected at a position, and its ads are handed out one by one by getNextAds.
     * finishBreak then records the break as watched, so hasBreakAt ignores it afterwards.
     * adsPlayed counts progress calls and is compared with the break duration to end the break and
     * to allow skipping.
     */
    private class AdvertisementBreaks {
        private Map<Long, AdBlock> breaksById = null;
        private List<Long> watchedBreaks;

        private List<Long> watchedAds;
        private List<Ad> adsList;
        private AdBlock currentBreak;
        private Ad currentAd;
        private int breakDuration;
        private int adsPlayed;

        /**
         * If the lookup fails, breaksById stays null, and hasBreakAt returns false for every
         * position.
         */
        public AdvertisementBreaks(String contentId) {
            try {
                breaksById = AdvertisingManager.getInstance().getBlocksByContentId(contentId);
                watchedBreaks = new ArrayList<Long>(0);
                watchedAds = new ArrayList<Long>(0);
            } catch (RestApiException | NoUserLoggedInException e) {
                Logger.error(TAG, e);
            }
        }

        /**
         * True only for a known break that has not been watched yet.
         */
        public boolean hasBreakAt(long point) {
            return (breaksById != null && breaksById.containsKey(point)) && !watchedBreaks.contains(point);
        }

        /**
         * The ads list, the duration and the counters are reset only when a break exists at the
         * given position.
         */
        public void selectBreak(long point) {
            currentBreak = breaksById.get(point);

            try {
                if (currentBreak != null) {
                    adsList = AdvertisingManager.getInstance().getAds(currentBreak.getId());
                    breakDuration = currentBreak.getDuration();
                    watchedAds = new ArrayList<Long>(0);
                    adsPlayed = 0;
                }
            } catch (NoUserLoggedInException | RestApiException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the media of the first ad not yet marked watched that has media, and makes that
         * ad currentAd; ads without media are passed over. When none is left, the break is
         * finished and null is returned.
         */
        public ArrayList<MediaResource> getNextAds() {
            if (adsList != null) {
                for (Ad ad : adsList) {
                    if (!watchedAds.contains(ad.getId())) {
                        currentAd = ad;
                        if (currentAd.getMediaResources() != null && !currentAd.getMediaResources().isEmpty()) {
                            return ad.getMediaResources();
                        }
                    }
                }
            }

            // No more available advertising in this break, return null
            finishBreak();
            return null;
        }

        /**
         * Uses currentAd, so it relies on an earlier getNextAds call having found an ad.
         */
        public void markAdWatched() {
            watchedAds.add(currentAd.getId());
        }

        /**
         * Marks the break as watched, reports all watched ads to the advertising manager in one
         * call, and starts an empty list for the next break.
         */
        public void finishBreak() {
            watchedBreaks.add(currentBreak.getPosition());

            try {
                if (!watchedAds.isEmpty()) {
                    AdvertisingManager.getInstance().markAdsWatched(watchedAds);
                }
            } catch (NoUserLoggedInException e) {
                e.printStackTrace();
            }

            watchedAds = new ArrayList<Long>(0);
        }

        /**
         * Called once per progress call while the state is TA_PLAYING.
         */
        public void advanceAdPosition() {
            ++adsPlayed;
        }

        /**
         * The break lasts until the number of progress calls reaches its duration.
         */
        public boolean hasMoreAds() {
            return currentBreak != null && adsPlayed < currentBreak.getDuration();
        }

        /**
         * Skipping opens after five progress calls in the break, and only if the current ad is
         * skippable or no ad is selected.
         */
        public boolean canSkipAds() {
            return adsPlayed >= 5 && (currentAd == null || currentAd.isSkippable());
        }

        public void completeBreak() {
            markAdWatched();
            finishBreak();
        }

        /**
         * The break duration minus the progress calls so far; for example, a duration of 30 after
         * 12 calls gives 18.
         */
        public int getRemainingAdTime() {
            return breakDuration - adsPlayed;
        }
    }
}
