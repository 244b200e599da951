/*
 * Hosts the player fragment and the dashboard (main menu plus one content page) and turns remote
 * keys, event-bus events and local broadcasts into playback or navigation. onCreate wires the
 * views and, on restricted devices, the key filter and screen receiver; onResume subscribes to
 * events and may start the last watched channel or a channel requested by intent; onPause stops
 * playback, releases the locks and unsubscribes. Play requests mostly end in playVideoIfAllowed,
 * which hands a PlayConfig to VideoFragment unless the static screenOff flag is set.
 * showDashboardView and hideDashboard toggle the dashboard container, whose visibility isMenuOpen
 * reads. The static fields pendingChannelLoad, screenOff and wifiLock are shared by every instance
 * in the process.
 */
package tv.fenlebex;

import app.remote.RemoteKeyHandler;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.broadcast.ScreenReceiver;
import tv.fenlebex.broadcast.TimeReceiver;
import tv.fenlebex.channelsModule.ChannelsFragment;
import tv.fenlebex.channelsModule.ChannelsMenuFragment;
import tv.fenlebex.dialogs.AutoHideDialogFragment;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.dialogs2.ParentalLockDialog;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.fling.FlingControlsMinimizedLayout;
import tv.fenlebex.fling.FlingLayerLayout;
import tv.fenlebex.fling.FlingProvider;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.listener.OnDismissListener;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.device.api.DevicePlayback;
import tv.fenlebex.library.managers.device.api.NetworkInfo2;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.library.managers.events.impl.CommandInvokeEvent;
import tv.fenlebex.library.managers.events.impl.EasEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.events.impl.RecordingEvent;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.messaging.model.PlayoutType;
import tv.fenlebex.library.managers.messaging.model2.CommandBody;
import tv.fenlebex.library.managers.messaging.model2.EasMessageBody;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductItem;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.mainMenu.AbstractContentMenuItemView;
import tv.fenlebex.mainMenu.MainMenuFragment;
import tv.fenlebex.myapps.MyAppsMenuFragment;
import tv.fenlebex.mycontent.MyContentFragment;
import tv.fenlebex.purchase.PurchaseDialogFragment;
import tv.fenlebex.search.SearchDialogFragment;
import tv.fenlebex.settings.views.dialog.ConfirmDialog;
import tv.fenlebex.settings.views.settingitem.SettingDateItemLayout;
import tv.fenlebex.subscriptions.SubscriptionDetailsFragment;
import tv.fenlebex.subscriptions.SubscriptionGridFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.AbstractFragmentActivity;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.FragmentFactory;
import tv.fenlebex.utils.LocalizationHelper;
import tv.fenlebex.utils.SharingPageData;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.ChannelListPanel;
import tv.fenlebex.video.VideoFragment;
import tv.fenlebex.video.contentoptions.AbstractContentOptionsDialogFragment;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.MoviePlayConfig;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.RecordingPlayConfig;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fenlebex.video.playback.TrailerPlayConfig;
import tv.fenlebex.vod.VodBrowseFragment;
import tv.mult.fasternet.mobile.R;

/**
 * Main activity, presents the current player screen and mostly all global actions
 */
public class MainActivity extends AbstractFragmentActivity implements RemoteKeyHandler.KeyFilter, ErrorDialogFragment.ErrorDialogListener, EventListener,
        AbstractContentMenuItemView.ContentSelectionListener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Dialog fragments that get dismissed by {@link #updateDialogFragments(boolean)}.
     */
    private static final List<Class<?>> dialogFragmentClasses;
    /**
     * Intent filter used for recording the time changing event.
     */
    private static final IntentFilter timeChangeFilter;
    /**
     * Wifi lock used for preventing wifi from turning of when screen is off.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * Flag indicating the last watched channel should be loaded on the next resume.
     */
    private static boolean pendingChannelLoad;

    /**
     * Flag shows that stb was put into standby
     */
    private static boolean screenOff;

    /**
     * Set the first time the invalid-token error dialog is shown and never cleared in this class,
     * so later USER_TOKEN_NOT_VALID events on the same instance show no further dialog.
     */
    private boolean userTokenDialogShown = false;
    /**
     * Events subscribed in onResume and unsubscribed in onPause on non-restricted devices.
     * Compared with kioskEvents it lacks COMMAND_INVOKE, PLAYER_STATUS_CHANGED and SHOW_DVB_SCAN,
     * so only restricted devices get remote playout commands, player status updates and DVB scan
     * prompts through these subscriptions.
     */
    private final EventType[] nonKioskEvents = new EventType[] {EventType.CURRENT_USER_AUTHORIZATION_REMOVED, EventType.USER_TOKEN_NOT_VALID, EventType.THEME_LOADED, EventType.EAS_MESSAGE,
            EventType.GEO_BLOCKED, EventType.RECORDING_DELETED};
    /**
     * The same array instance is passed to register in onResume and unregister in onPause, so
     * adding an event type here is enough to keep both calls paired.
     */
    private final EventType[] kioskEvents = new EventType[] {EventType.COMMAND_INVOKE, EventType.CURRENT_USER_AUTHORIZATION_REMOVED, EventType.USER_TOKEN_NOT_VALID, EventType.THEME_LOADED,
            EventType.PLAYER_STATUS_CHANGED, EventType.EAS_MESSAGE, EventType.GEO_BLOCKED, EventType.SHOW_DVB_SCAN,
            EventType.RECORDING_DELETED};
    /**
     * Wake lock which prevents the screen from turning off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Main thread handler used to post menu focus requests.
     */
    private Handler handler;
    /**
     * Current main menu fragment.
     */
    private MainMenuFragment mainMenuFragment;
    /**
     * Currently loaded player fragment.
     */
    private VideoFragment videoFragment;
    /**
     * Container view where the dashboard elements get loaded.
     */
    private View dashboardContainer;
    /**
     * Background image for the current active menu item.
     */
    private ImageView backgroundImage;
    /**
     * Progress bar showing the loading of main dashboard elements.
     */
    private ProgressBar progressBar;
    /**
     * Current visible dashboard fragment.
     */
    private KeyHandler currentFragment;
    /**
     * Current state of the player.
     */
    private PlayerAction playerState = PlayerAction.STOPPED;

    /**
     * Content type from the last PLAYER_STATUS_CHANGED event; together with playerState it decides
     * in openLiveTv and openChannelSource whether live playback is already running or a channel
     * must be started.
     */
    private ContentType playerMode = ContentType.CHANNEL;
    /**
     * Current visible minimized fling controls.
     */
    private FlingControlsMinimizedLayout minimizedFlingControls;
    /**
     * Layer shown when casting content to another device. Provides controls for the remote device.
     */
    private FlingLayerLayout flingLayer;
    /**
     * Layer used to show help items for the current activity.
     */
    private HelpScreenLayout helpScreen;
    /**
     * Runnable used to redirect focus on main menu.
     */
    private final Runnable menuRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper through handler; mainMenuFragment is assigned in onCreate
            // before anything can post this runnable.
            mainMenuFragment.requestItemFocus();
        }
    };
    /**
     * Receiver which reacts to system time changes (time set or time zone changed).
     */
    private final TimeReceiver timeReceiver = new TimeReceiver();
    /**
     * Receiver for screen on/off events, registered in onCreate on restricted devices.
     */
    private ScreenReceiver screenReceiver;

    /**
     * Permission code used to request all missing permissions of the app.
     */
    private final int permissionRequestCode = 255;

    //Bundle from intent
    private Bundle pendingIntentExtras = null;
    //pending fragment class to open on the next resume
    private Class<? extends AbstractFragment> pendingFragmentClass;

    static {
        // Both system broadcasts go to timeReceiver, which onStart registers and onDestroy
        // unregisters.
        timeChangeFilter = new IntentFilter();
        timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);

        // Each entry is looked up by its class name as fragment tag, so these dialogs are only
        // found when shown with that tag. Entries that are neither support nor platform
        // DialogFragment subclasses are skipped by updateDialogFragments but still checked by
        // isPopupShown.
        dialogFragmentClasses = new ArrayList<Class<?>>();
        dialogFragmentClasses.add(AbstractContentOptionsDialogFragment.class);
        dialogFragmentClasses.add(SearchDialogFragment.class);
        dialogFragmentClasses.add(ParentalLockDialog.class);
        dialogFragmentClasses.add(SettingDateItemLayout.DateDialogFragment.class);
        dialogFragmentClasses.add(PurchaseDialogFragment.class);
        dialogFragmentClasses.add(SubscriptionDetailsFragment.class);
    }

    /**
     * Receiver for audio becoming noisy and standby events.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // onResume registers this receiver with exactly one action: the noisy-audio action on
            // normal devices or the standby action on restricted ones, so only one branch is live
            // per configuration.
            if (intent.getAction().equals("AudioBecomingNoisyReceiver")) {
                Logger.debug(LOG_TAG, "Received audio becoming noisy event");
                // Playback stops but the player is not released, unlike the standby branch below.
                MediaPlayerManager.getInstance().stop();
            } else if (intent.getAction().equals(ScreenReceiver.STANDBY_ACTION)) {
                Logger.debug(LOG_TAG, "Received standby event");
                // Kept in the static flag so playVideoIfAllowed drops every play request until a
                // later standby intent carries false; an intent without the extra counts as
                // wake-up.
                screenOff = intent.getBooleanExtra("screen_off", false);
                if (screenOff) {
                    // Going to standby: the player is stopped and released, the listed dialogs are
                    // dismissed, the menu is switched to its home entry, and the dashboard that
                    // openSettingsMenu just showed is hidden again, leaving the player screen with
                    // the home item preselected for wake-up.
                    MediaPlayerManager.getInstance().stop();
                    MediaPlayerManager.getInstance().release();
                    updateDialogFragments(false);
                    openSettingsMenu(false);
                    hideDashboard();
                } else {
                    // show informational screen on wake up, only on first start up
                    if (DeviceHelper.isFirstStart(getApplicationContext())) {
                        hideDashboard();
                    } else {
                        setHelpItemsForMode(true);
                        DeviceHelper.markFirstStartDone(getApplicationContext());
                    }
                    // Waking up: the last watched channel is looked up off the main thread and
                    // started from the callback. Only onSuccess is overridden here, so a failed
                    // lookup is left to ResponseCallback's default handling.
                    new AsyncLibraryTask<ChannelResult>(
                            () -> ContentManager.getInstance().getLastWatchedChannel(),
                            new ResponseCallback<ChannelResult>() {
                                @Override
                                public void onSuccess(ChannelResult lastWatched) {
                                    onChannelLoaded(lastWatched);
                                }

                                public void onChannelLoaded(final ChannelResult lastWatched) {
                                    String channelID = lastWatched.getChannel().getId();
                                    Long channelOffsetTime = lastWatched.getPosition();
                                    // Goes through playVideoIfAllowed, so the channel starts only
                                    // if screenOff is still false when the lookup finishes;
                                    // STB_BACKGROUND mode is used and no dialogs are dismissed
                                    // here.
                                    playVideoIfAllowed(new ChannelPlayConfig(channelID, lastWatched.getChannel().getGroupId(), channelOffsetTime, null, PlayConfig.PlayMode.STB_BACKGROUND));
                                }
                            }
                    ).execute();

                }
            }
        }
    };

    @Override
    protected void onStart() {

        super.onStart();

        // The layout direction follows the country code from LocalizationManager and is applied
        // again on every start.
        String localeCode = LocalizationManager.getInstance().getCountryCode();
        LocalizationHelper.applyLocaleDirection(localeCode, this, false);

        // Paired with the unregister in onDestroy, which is wrapped in a try/catch for the case
        // this registration never happened.
        registerReceiver(timeReceiver, timeChangeFilter);

        // APPLICATION_STARTED is dispatched after the receiver is registered; onResume, onPause
        // and onDestroy dispatch the matching RESUMED, PAUSED and DESTROYED events.
        EventBus.getInstance().dispatch(EventType.APPLICATION_STARTED);
        Runnable restoreSessionRunnable = new Runnable() {
            @Override
            public void run() {
                //restore session of other device except this
                FlingManager.getInstance().restoreSession();
            }
        };
        // The runnable is invoked directly rather than posted, so restoreSession runs
        // synchronously inside onStart on the main thread.
        restoreSessionRunnable.run();
    }


    // android permissions checker
    private List<String> getUngrantedPermissions(Context context) {
        // Checks every permission the manifest declares (GET_PERMISSIONS fills
        // requestedPermissions) and keeps the ungranted ones; with three declared and one denied
        // the result has one entry. A package without declared permissions yields an empty list.
        List<String> perms = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String perm : info.requestedPermissions) {
                    int granted = ContextCompat.checkSelfPermission(MainActivity.this, perm);
                    Logger.debug(LOG_TAG, "permission " + perm + " " + (granted == PackageManager.PERMISSION_GRANTED ? "OK" : "ERR"));
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        perms.add(perm);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be looked up, the empty list is returned and no permission
            // request follows.
            Logger.error(LOG_TAG, e);
        }
        return perms;
    }

    //android permissions checker
    private void requestMissingPermissions() {
        // The system prompt is only raised after the user confirms the explanatory
        // MessageDialogFragment; its callback calls requestPermissions with permissionRequestCode
        // so that onRequestPermissionsResult can match the reply. Nothing is shown when every
        // permission is already granted.
        List<String> permissions = getUngrantedPermissions(this);

        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            Logger.debug(LOG_TAG, "app doesnt have granted permission " + permission);
        }

        if (permissions.size() > 0) {
            String[] permsArray = permissions.toArray(new String[permissions.size()]);
            String replyMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_BEFORE_REQUEST_PERMISSIONS_WINDOW, String.class);
            new MessageDialogFragment(replyMessage, () -> ActivityCompat.requestPermissions(MainActivity.this, permsArray, permissionRequestCode)).show(getSupportFragmentManager(), "RequestPermissionsNotification");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Replies with other request codes are ignored. An empty grantResults array, which Android
        // delivers when the request is interrupted, is treated like a denial and ends in the fatal
        // dialog that closes the activity.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && allPermissionsGranted(permissions, grantResults)) {
                Logger.debug(LOG_TAG, "User granted all permissions!");
            } else {
                final String replyMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_REQUEST_PERMISSIONS_DENIED, String.class);
                showFatalDialog(replyMessage);
            }
        }
    }

    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        // ANDs every result instead of returning at the first denial so each denied permission
        // gets its own warning. For results [granted, denied, granted] the result is false and one
        // warning names permissions[1]; indices of the two arrays correspond.
        boolean allGranted = true;

        for (int i = 0; i < grantResults.length; ++i) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            allGranted &= granted;

            if (!granted) {
                Logger.warn(LOG_TAG, "User denied permission to " + permissions[i]);
            }
        }

        return allGranted;
    }


    private void showFatalDialog(String message) {
        // Not cancelable, so the OK button is the only way out and it finishes the activity.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so the onResume that follows creation loads the last watched
        // channel; onResume resets it once it gets past its player-shown check.
        MainActivity.pendingChannelLoad = true;

        // getInstance throws IllegalStateException while the application is not initialised. Then
        // the activity finishes, the splash screen starts in a cleared new task and onCreate
        // returns before any view or field is set up; onStart and onResume are then not called,
        // and onDestroy's timeReceiver unregister lands in its catch.
        try {
            //noinspection unused
            InitializationManager.getInstance();
        } catch (IllegalStateException e) {
            Logger.error(LOG_TAG, "onCreate: cannot start main activity since " + "application not initialized, pushing SplashActivity again...");
            finish();

            Intent newIntent = new Intent(this, SplashActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(newIntent);
            return;
        }

        // The initialisation manager is given this activity here and again on every onResume.
        InitializationManager.getInstance().setActivity(this);
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_main_activity);
        dashboardContainer = findViewById(R.id.dashboard_container);
        // The player fragment is declared in the layout, so it exists as soon as setContentView
        // returns; the rest of the class uses videoFragment without further checks.
        videoFragment = (VideoFragment) fragmentManager.findFragmentById(R.id.video_fragment);
        flingLayer = (FlingLayerLayout) findViewById(R.id.fling_view_layout);
        helpScreen = (HelpScreenLayout) findViewById(R.id.help_view_layout);

        // dvb scan prompt
        if (GenericDvbManager.isSupported()) {
            // Only on DVB-capable devices: when the help overlay closes, the scan prompt is shown
            // the first time only. The DVB_SCAN_FIRST_TIME preference is written before the prompt
            // appears, so dismissing the prompt does not bring it back on a later close.
            setHelpCloseListener(() -> {
                if (!SharedPreferenceStore.create().getBoolean(PreferenceKey.DVB_SCAN_FIRST_TIME.name(), getBaseContext())) {
                    SharedPreferenceStore.create().putBoolean(true, PreferenceKey.DVB_SCAN_FIRST_TIME.name(), getBaseContext());
                    showDvbScanPrompt(MessageKey.BEETV_DVB_SCAN_POSSIBLE_TITLE, MessageKey.BEETV_DVB_SCAN_POSSIBLE_MESSAGE);
                }
            });
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here, acquired in onVideoPlaying and released in allowScreenOff, which onPause
        // always calls.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myPartialWakeLock");

        // Bound to the main looper so posted menu focus requests run on the UI thread after the
        // work already queued there, including pending fragment transactions.
        handler = new Handler(Looper.getMainLooper());
        backgroundImage = (ImageView) findViewById(R.id.background);
        // Applied again whenever a THEME_LOADED event arrives in onEvent.
        applyThemeBackground();
        mainMenuFragment = new MainMenuFragment();
        // The main menu is tagged with its class name; commit is asynchronous, so the fragment is
        // not yet attached when onCreate returns.
        fragmentManager.beginTransaction().replace(R.id.dashboard_menu_container, mainMenuFragment, MainMenuFragment.class.getName()).commit();

        try {
            // On non-restricted devices that report being online, a mobile-data notice is shown on
            // every creation; any exception from the device or localisation managers is only
            // logged, so startup continues.
            if (!DeviceHelper.isRestricted() && DeviceManager.getInstance().isOnline()) {
                final String replyMessage =
                        LocalizationManager.getInstance().get(MessageKey.BEETV_MOBILE_DATA_USAGE_NOTIFICATION_TEXT, String.class);
                new MessageDialogFragment(replyMessage).show(getSupportFragmentManager(), "MobileAccessDialogFragment");
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        DeviceHelper.isRestricted();
        if (!DeviceHelper.isRestricted()) {
            NetworkInfo2 info = DeviceManager.getInstance().getNetworkInfo();
            Logger.debug(LOG_TAG, "Mobile network info: " + info);
        }

        Bundle extras = getIntent().getExtras();
        // The extras are only stored here; onResume starts the requested channel and clears the
        // field.
        if (extras != null && org.apache.commons.lang3.StringUtils.isNotBlank(extras.getString("START_CHANNEL_PLAYOUT_CHANNEL_ID", "0"))) {
            Logger.info(LOG_TAG, "Main activity received channel change request via intent");
            pendingIntentExtras = extras;
        }

        if (!DeviceHelper.isRestricted()) {
            // minimizedFlingControls is assigned only on non-restricted devices; isMinimizedShown,
            // setFlingDevice and resetMinimizedFling depend on it and are only callable there.
            minimizedFlingControls = (FlingControlsMinimizedLayout) findViewById(R.id.flingMinimizedView);
            minimizedFlingControls.setOnTouchListener(minimizedFlingControls.getListener());
            // A tap on the minimized cast controls returns playback to this device: the local
            // player stops, the remote session is disconnected, the dashboard is hidden, the
            // player is stopped and its info overlay is shown.
            minimizedFlingControls.setOnClickListener(view -> {
                // switches from fling to local playback
                MediaPlayerManager.getInstance().stop();
                view.setVisibility(View.INVISIBLE);
                ((FlingControlsMinimizedLayout) view).disconnect();
                MainActivity.this.hideDashboard();
                videoFragment.stopPlayback();

                videoFragment.showInfo();
            });
        } else {
            // On restricted devices RemoteKeyHandler gets this activity as its KeyFilter, whose
            // accept() maps key codes to channel lists, menu pages and app launches.
            RemoteKeyHandler.setFilter(this);
        }

        try {
            // The lookup only feeds the log line; NoUserLoggedInException is expected when nobody
            // is signed in and does not stop startup.
            User user = UserManager.getInstance().getCurrentUser();
            // Locale.US keeps the %d numbers formatted the same way whatever the device locale is.
            Logger.debug(LOG_TAG, String.format(Locale.US, "Application started, current user id: %d, regionId: %d", user.getProfileId(), user.getRegionId()));
        } catch (NoUserLoggedInException e) {
            Logger.debug(LOG_TAG, "Application started, but no current logged in user!");
        }

        // Runtime permissions exist from API 23 (M) onward; restricted devices skip the request
        // entirely.
        if (!DeviceHelper.isRestricted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        }

        // tv sharing
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A SharingPageData parcel under SHARING_PAGE opens the shared movie or program right
            // after startup.
            final SharingPageData sharingPageData = getIntent().getExtras().getParcelable("SHARING_PAGE");
            if (sharingPageData != null) {
                Logger.debug(LOG_TAG, "Received sharing page parameters");
                showSharingPageContent(sharingPageData.getPageType(), sharingPageData.getPageKey());
            }
        }


        // The screen receiver lives from creation until onDestroy, which unregisters it and clears
        // the field; it is not touched in onPause.
        if(DeviceHelper.isRestricted()) {
            // only register events when needed
            final IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, filter);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only stores the extras like onCreate does; onResume, which follows a new intent, starts
        // the channel. getIntent() is not replaced here, so the sharing-page handling in onCreate
        // never sees this intent.
        final Bundle extras = intent.getExtras();
        if (extras != null && org.apache.commons.lang3.StringUtils.isNotBlank(extras.getString("START_CHANNEL_PLAYOUT_CHANNEL_ID", "0"))) {
            Logger.info(LOG_TAG, "Main activity received channel change request via NEW intent");
            pendingIntentExtras = extras;
        }
    }


    private synchronized void showSharingPageContent(final tv.fenlebex.library.managers.content.api.ContentType pageType, final String pageKey) {
        // Both supported page types fetch their data off the main thread and act in the callback;
        // synchronized only serialises the starting of those tasks on this instance.
        Logger.debug(LOG_TAG, "handleSharingPageContentDisplay " + pageType + ", " + pageKey);

        switch (pageType) {
            case MOVIE: {
                // Walks every related product and its on-demand items, asks for each item's price
                // entry and returns the first product and media whose content info id equals
                // pageKey ignoring case. A pair of nulls signals that nothing matched.
                new AsyncLibraryTask<Pair<Product, ContentMedia>>(
                        () -> {
                            for (final Product product : StoreManager.getInstance().getRelatedProducts(pageKey)) {
                                for (final ProductItem productItem : product.getItems()) {
                                    if (productItem.getType() == tv.fenlebex.library.managers.store.api.model.ContentType.ON_DEMAND) {
                                        final ContentMedia contentMedia = StoreManager.getInstance().getPrice(productItem.getId());
                                        if (contentMedia != null && contentMedia.getContentInfoId() != null && contentMedia.getContentInfoId().equalsIgnoreCase(pageKey)) {
                                            return new Pair<>(product, contentMedia);
                                        }
                                    }
                                }
                            }

                            return new Pair<>(null, null);
                        },
                        new ResponseCallback<Pair<Product, ContentMedia>>() {
                            @Override
                            public void onSuccess(Pair<Product, ContentMedia> result) {
                                onPairLoaded(result);
                            }

                            public void onPairLoaded(final Pair<Product, ContentMedia> productContentMediaPair) {
                                // Both halves must be set; otherwise onFailure is called directly
                                // so the no-match case shows the same toast as a failed lookup.
                                if (productContentMediaPair.first != null && productContentMediaPair.second != null) {
                                    PlayerLauncher.openWithSiblings(productContentMediaPair.first, null, MainActivity.this, productContentMediaPair.second.getId());
                                } else {
                                    this.onFailure(new ContentNotFoundException("No products found for movie " + pageKey));
                                }
                            }

                            @Override
                            public void onFailure(final Throwable t) {
                                Toast.makeText(getBaseContext(), "No products found for that movie!", Toast.LENGTH_SHORT).show();
                            }
                        }).execute();
                break;
            }
            case PROGRAM: {
                // Loads the program by id and hands it to PlayerLauncher.openLiveChannel; a failed
                // lookup shows a toast naming the id.
                new AsyncLibraryTask<Program>(
                        () -> ContentCategory.getInstance().getProgram(pageKey),
                        new ResponseCallback<Program>() {
                            @Override
                            public void onSuccess(Program program) {
                                onProgramLoaded(program);
                            }

                            public void onProgramLoaded(final Program program) {
                                PlayerLauncher.openLiveChannel(program, MainActivity.this);
                            }

                            @Override
                            public void onFailure(final Throwable t) {
                                Toast.makeText(getBaseContext(), "Program with id " + pageKey + " not found!", Toast.LENGTH_SHORT).show();
                            }
                        }).execute();

                break;
            }
            default: {
                // Only MOVIE and PROGRAM are handled; every other page type is logged and ignored.
                Logger.warn(LOG_TAG, "handleSharingPageContentDisplay cannot do stuff, content type not supported");
                break;
            }
        }
    }


    private static synchronized WifiManager.WifiLock getWifiLock(Context context) {
        // Created lazily once and kept in a static field shared by all instances; synchronized so
        // two callers cannot create two locks. The lock is reference counted, so the isHeld checks
        // in onVideoPlaying and allowScreenOff keep its count at zero or one.
        if (wifiLock == null) {
            // The application context is used because the lock outlives any single activity
            // instance.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(MainActivity.class.getName());
            wifiLock.setReferenceCounted(true);
        }
        return wifiLock;
    }

    /**
     * Only valid on non-restricted devices, where onCreate assigns minimizedFlingControls.
     */
    public boolean isMinimizedShown() {
        return minimizedFlingControls.isShown();
    }

    public void setFlingDevice(DevicePlayback device) {
        minimizedFlingControls.setDevice(device);
    }

    public void resetMinimizedFling() {
        minimizedFlingControls.reset();
    }

    /**
     * Read the current theme for application and set background image.
     */
    private void applyThemeBackground() {
        ThemeHelper.applyTheme(backgroundImage, ThemeConfig.create().setImageRes(R.drawable.image_background));
    }

    public void onVideoPlaying() {
        // Wake locks are reference-counted by default, so the isHeld guard keeps this at no more
        // than one count. A partial wake lock keeps only the CPU running; the screen is kept on by the
        // window flag below.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // getWifiLock returns the same static lock on every call, so the check and the acquire act
        // on one object.
        if (!getWifiLock(this).isHeld()) {
            getWifiLock(this).acquire();
        }
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reverses onVideoPlaying. Each release is guarded by isHeld, so calling it with nothing held,
     * as onPause may, only clears the keep-screen-on flag.
     */
    public void allowScreenOff() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (getWifiLock(this).isHeld()) {
            getWifiLock(this).release();
        }
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // do pending action for closed dialog
        if (pendingFragmentClass != null) {
            // pendingFragmentClass was stored by onContentSelected while the activity was
            // finishing; that method clears it again once a fragment is committed.
            onContentSelected(pendingFragmentClass, null);
        }

        if (DeviceHelper.isRestricted()) {
            // show informational screen only on first start up
            if (DeviceHelper.isFirstStart(getApplicationContext())) {
                hideDashboard();
            } else {
                setHelpItemsForMode(true);
                DeviceHelper.markFirstStartDone(getApplicationContext());
            }
        } else {
            setHelpItemsForMode(false);
        }

        // Each branch subscribes with the same array onPause unsubscribes with, and picks the
        // single local broadcast action that eventReceiver handles in that mode.
        final IntentFilter filter = new IntentFilter();

        if (DeviceHelper.isRestricted()) {
            filter.addAction(ScreenReceiver.STANDBY_ACTION);
            EventBus.getInstance().register(this, true, kioskEvents);
        } else {
            filter.addAction("AudioBecomingNoisyReceiver");
            EventBus.getInstance().register(this, true, nonKioskEvents);
        }

        // Unregistered in onPause, so standby and noisy-audio broadcasts only take effect while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);

        EventBus.getInstance().dispatch(EventType.APPLICATION_RESUMED);

        try {
            User user = UserManager.getInstance().getCurrentUser();
            Logger.debug(LOG_TAG, String.format(Locale.US, "Application started, current user id: %d, regionId: %d", user.getProfileId(), user.getRegionId()));
        } catch (NoUserLoggedInException e) {
            Logger.debug(LOG_TAG, "Application started, but no current logged in user!");
        }

        // With the player already on screen the method ends here, before pendingChannelLoad is
        // cleared and before pendingIntentExtras is handled; both stay pending for a later resume.
        if (videoFragment.isPlayerShown()) {
            return;
        }

        // open video feed if is not already shown OR if stb background mode is active

        if ((DeviceHelper.isRestricted() && ConfigurationManager.getInstance()
                .get("local.SHOW_VIDEO_IN_BACKGROUND", Boolean.class)
                .booleanValue()) || videoFragment.isInfoVisible()) {
            // A set share flag is cleared and the open dialogs are left alone; otherwise the
            // listed dialogs are dismissed without allowing state loss.
            if (SharedPreferenceStore.create().getBoolean(PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getBaseContext())) {
                SharedPreferenceStore.create().putBoolean(false, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getBaseContext());
            } else {
                updateDialogFragments(false);
            }

            // Only true on the first resume after onCreate. The result is started in
            // STB_BACKGROUND mode through playVideoIfAllowed, so nothing plays while screenOff is
            // set.
            if (pendingChannelLoad) {
                new AsyncLibraryTask<ChannelResult>(
                        new AsyncWork<ChannelResult>() {
                            @Override
                            public ChannelResult run() throws Exception {
                                return getChannel();
                            }

                            public ChannelResult getChannel() throws Exception {
                                return ContentManager.getInstance().getLastWatchedChannel();
                            }
                        },
                        new ResponseCallback<ChannelResult>() {
                            @Override
                            public void onSuccess(ChannelResult channel) {
                                onChannelLoaded(channel);
                            }

                            public void onChannelLoaded(final ChannelResult channel) {
                                String channelID = channel.getChannel().getId();
                                Long channelOffsetTime = channel.getPosition();
                                playVideoIfAllowed(new ChannelPlayConfig(channelID, channel.getChannel().getGroupId(), channelOffsetTime, null, PlayConfig.PlayMode.STB_BACKGROUND));
                            }
                        }
                ).execute();
            }
        }
        // Cleared whether or not a load was started, so later resumes do not fetch the last
        // watched channel again.
        pendingChannelLoad = false;

        //handle play from intent
        if (pendingIntentExtras != null) {
            // The id is handed to playChannel. That call passes it as the channel id, with a
            // null group and the default channel's number.
            String channelId = pendingIntentExtras.getString("START_CHANNEL_PLAYOUT_CHANNEL_ID");

            // Only the id is used; the extras are cleared in either case, so each intent request
            // is acted on once.
            if (channelId != null) {
                Logger.info(LOG_TAG, "Issuing channel change request via intent");
                String channelTypeString = pendingIntentExtras.getString("START_CHANNEL_PLAYOUT_CHANNEL_TYPE");
                playChannel(channelId, PlayConfig.PlayMode.NORMAL);
            }
            pendingIntentExtras = null;
        }

        // Reset on every resume so the initialisation manager refers to the activity in front.
        InitializationManager.getInstance().setActivity(this);
    }

    private void setHelpItemsForMode(boolean isKioskMode) {
        // Kiosk mode registers five help ids and normal mode three, passed in this order to
        // registerHelpScreens.
        List<Integer> helpItems = new ArrayList<Integer>();
        if (isKioskMode) {
            helpItems.add(103);
            helpItems.add(104);
            helpItems.add(107);
            helpItems.add(106);
            helpItems.add(105);
        } else {
            helpItems.add(100);
            helpItems.add(101);
            helpItems.add(102);
        }
        registerHelpScreens(helpItems);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is wrapped so an exception there does not keep the receivers below from
        // being unregistered.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens when onCreate finished early before onStart; the failure
            // is only logged.
            unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to unregister timeReceiver", e);
        }

        // screenReceiver is non-null only on restricted devices, where onCreate registered it.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // Dispatched last, after both receivers are gone.
        EventBus.getInstance().dispatch(EventType.APPLICATION_DESTROYED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug(LOG_TAG, "On pause");

        // Playback always stops when the activity leaves the foreground; onResume decides whether
        // a channel is started again.
        MediaPlayerManager.getInstance().stop();

        // Releases the wake and wifi locks and drops the keep-screen-on flag.
        allowScreenOff();

        // Mirrors onResume: the local receiver and the event subscription for the current mode are
        // removed before APPLICATION_PAUSED is dispatched.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);

        if (DeviceHelper.isRestricted()) {
            EventBus.getInstance().unregister(this, kioskEvents);
        } else {
            EventBus.getInstance().unregister(this, nonKioskEvents);
        }

        EventBus.getInstance().dispatch(EventType.APPLICATION_PAUSED);
    }

    @Override
    public void onContentSelected(final Class<? extends AbstractFragment> dashboardExtra, Bundle args) {

        // While finishing no transaction is committed; the class is kept and replayed from
        // onResume.
        if (isFinishing()) {
            pendingFragmentClass = dashboardExtra;
            return;
        }

        // Choosing the page already shown does nothing; classes are compared by name.
        if (currentFragment != null && currentFragment.getClass().getName().equals(dashboardExtra.getName())) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // FragmentFactory may return null, for example for a class it does not know; then the
        // current page stays.
        AbstractFragment fragment = FragmentFactory.createFragment(dashboardExtra);

        if (fragment == null) {
            return;
        }

        // These three pages show the progress bar, which onFragmentResumed hides again.
        if (fragment instanceof VodBrowseFragment || fragment instanceof ChannelsFragment || fragment instanceof ChannelsMenuFragment) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        // commitAllowingStateLoss lets the replacement go through even after the activity state
        // was saved, at the cost of losing this change if the activity is recreated.
        fragmentManager.beginTransaction().replace(R.id.dashboard_content, fragment, dashboardExtra.getName()).commitAllowingStateLoss();

        // The cast requires every page from FragmentFactory to implement KeyHandler; onKeyDown
        // forwards keys to it on restricted devices.
        currentFragment = (KeyHandler) fragment;

        pendingFragmentClass = null;

        // A throwaway View stands in when nothing has focus, so the keyboard call below always has
        // a view to take a window token from.
        View v = this.getCurrentFocus();
        if (v == null) {
            v = new View(this);
        }
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean accept(int key) {
        // Returning true marks the key as handled. The first cases act whatever is on screen:
        // three open the channel list with a given source after dismissing the listed dialogs, one
        // starts live TV, and five launch other installed apps by package name.
        switch (key) {
            case 2046:
                updateDialogFragments(false);
                openChannelSource(ChannelListPanel.ChannelSource.FAVORITE);
                return true;
            case 2043:
                updateDialogFragments(false);
                openChannelSource(ChannelListPanel.ChannelSource.CURRENT);
                return true;
            case 2040:
                openLiveTv();
                return true;
            case 2042:
                updateDialogFragments(false);
                openChannelSource(ChannelListPanel.ChannelSource.RADIO);
                return true;
            case 2050:
                // launchExternalApp returns false when the package is missing, so the key is
                // reported as unhandled.
                return launchExternalApp("com.android.browser");
            case 2051:
                return launchExternalApp("com.google.android.youtube");
            case 2052:
                return launchExternalApp("com.facebook.katana");
            case 2053:
                return launchExternalApp("com.google.android.gm");
            case 2054:
                return launchExternalApp("tv.fenlebex.beemarket");
            default:
                // While the player info overlay is shown, the menu keys open their page and move
                // focus into it (requestFocus true); keys not listed return false.
                if (videoFragment.isInfoVisible()) {
                    if (key == KeyEvent.KEYCODE_GUIDE && ThemeHelper.isTabEnabled("tab-tv-guide")) {
                        openMenuPage(true);
                        // restoreCategory only runs if the guide fragment is already attached
                        // under its class-name tag; on a first open the menu's transaction may not
                        // have run yet and the call is skipped.
                        EpgFragment epgFragment = (EpgFragment) getSupportFragmentManager().findFragmentByTag(EpgFragment.class.getName());
                        if (epgFragment != null) {
                            epgFragment.restoreCategory();
                        }
                        return true;
                    } else if (key == 2047 && ThemeHelper.isTabEnabled("tab-my-apps")) {
                        openMyAppsMenu(true);
                        return true;
                    } else if (key == 2041 && ThemeHelper.isTabEnabled("tab-video")) {
                        openVideoMenu(true);
                        return true;
                    } else if (key == 2055) {
                        openSearchMenu(true);
                        return true;
                    } else if (key == 2056) {
                        openMyContentMenu(true);
                        return true;
                    }
                    return false;
                }
                // With the overlay hidden the menu keys toggle: pressing the key of the page
                // already shown hides the dashboard, otherwise that page opens without moving
                // focus. Each key needs its tab enabled in the theme.
                if (key == KeyEvent.KEYCODE_GUIDE && ThemeHelper.isTabEnabled("tab-tv-guide")) {
                    //if already at epg, hide video feed, else open epg
                    if (currentFragment != null && currentFragment.getClass().getName().equals(EpgFragment.class.getName())) {
                        hideDashboard();
                    } else {
                        openMenuPage(false);
                    }
                    return true;
                }
                if (key == 2047 && ThemeHelper.isTabEnabled("tab-my-apps")) {
                    //if already at my apps, hide video feed, else open my apps
                    if (currentFragment != null && currentFragment.getClass().getName().equals(MyAppsMenuFragment.class.getName())) {
                        hideDashboard();
                    } else {
                        openMyAppsMenu(false);
                    }
                    return true;
                }
                if (key == 2041 && ThemeHelper.isTabEnabled("tab-video")) {
                    //if already at video menu, hide video feed, else open video menu
                    if (currentFragment != null && currentFragment.getClass().getName().equals(VodBrowseFragment.class.getName())) {
                        hideDashboard();
                    } else {
                        openVideoMenu(false);
                    }
                    return true;
                } else if (key == 2055 && ThemeHelper
                        .isTabEnabled("tab-subscriptions")) {
                    //if already at subscriptions, hide video feed, else open subscriptions
                    if (currentFragment != null && currentFragment.getClass().getName().equals(SubscriptionGridFragment.class.getName())) {
                        hideDashboard();
                    } else {
                        openSearchMenu(false);
                    }
                    return true;
                }
                // open MY CONTENT menu
                else if (key == 2056 && ThemeHelper.isTabEnabled("tab-my-content")) {
                    //if already at my content menu, hide video feed, else open my content menu
                    if (currentFragment != null && currentFragment.getClass().getName().equals(MyContentFragment.class.getName())) {
                        hideDashboard();
                    } else {
                        openMyContentMenu(false);
                    }

                    return true;
                }

                // Keys that match no case, or whose tab is disabled, are reported as unhandled.
                return false;
        }
    }

    /**
     * Open the subscriptions menu.
     *
     * @param requestFocus flag indicating if the open should request focus for loaded content.
     */
    private void openSearchMenu(boolean requestFocus) {
        // Like the other open methods, this first selects the menu entry and then shows the
        // dashboard, which may stop playback depending on the mode.
        mainMenuFragment.selectSubscriptions();
        showDashboardView(requestFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Order matters: the help overlay takes every key first, then the player fragment may
        // consume remote keys, and only what is left reaches the normal dispatch and onKeyDown.
        if (isKeyInputBlocked()) {
            // keys are handled by help screen
            handleHelpKeyDown(event.getKeyCode(), event);
            // true is returned whatever handleHelpKeyDown reports, so no key passes the overlay.
            return true;
        }
        if (videoFragment.handleRemoteKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are processed; RemoteKeyHandler.handleKey maps the raw code and
        // returns 0 for keys it has already consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = RemoteKeyHandler.handleKey(keyCode);
            if (key == 0) {
                return true;
            } // consumed key event

            // HOME starts the launcher and then continues with the checks below; it does not
            // return here.
            if (key == KeyEvent.KEYCODE_HOME) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            } else if ((key == KeyEvent.KEYCODE_SEARCH || key == 2035) && ThemeHelper.isTabEnabled("search-layout")) {
                // Search opens as a dialog over the current screen when the search-layout tab is
                // enabled.
                SearchDialogFragment.showDialog(this);
                return true;
            }

            // handleKeyEvent receives the raw keyCode rather than the mapped key, and its result
            // is returned unchanged.
            if (videoFragment.isInfoVisible()) {
                // custom event handling
                return videoFragment.handleKeyEvent(keyCode, event);
            } else if (DeviceHelper.isRestricted()) {
                if (key == KeyEvent.KEYCODE_BACK) {
                    // hides the dashboard
                    hideDashboard();
                    return true;
                } else if (key == 2030) {
                    //show focus on menu item if focus is not already on menu
                    if (mainMenuFragment.hasItemFocus()) {
                        // This key toggles between the menu and its page: with focus on a menu
                        // item it hides the dashboard, otherwise it moves focus to the menu.
                        hideDashboard();
                    } else {
                        mainMenuFragment.requestItemFocus();
                    }
                    return true;
                } else if (currentFragment != null) { //dispatch key down
                    // Any other key goes to the current dashboard page with the raw keyCode, and
                    // its answer is returned without falling back to the default handling.
                    return currentFragment.onKey2(keyCode, event);
                }
            }

        }
        // Reached for non-down actions, on non-restricted devices with the overlay hidden, and on
        // restricted devices with no current page.
        return super.onKeyDown(keyCode, event);
    }

    private boolean launchExternalApp(String pkgName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry; then a toast is shown and false returned.
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent == null) {
            Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
            Logger.error(LOG_TAG, "Application cannot be started because it cannot be found on this system! " + pkgName);
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
            return true;
        }
    }

    /**
     * Open the EPG menu page.
     *
     * @param requestFocus flag indicating if the open should request focus for loaded content.
     */
    public void openMenuPage(boolean requestFocus) {
        mainMenuFragment.selectEpg();
        showDashboardView(requestFocus);
    }

    /**
     * Open the My Apps menu.
     *
     * @param requestFocus flag indicating if the open should request focus for loaded content.
     */
    private void openMyAppsMenu(boolean requestFocus) {
        mainMenuFragment.selectMyApps();
        showDashboardView(requestFocus);
    }

    /**
     * Open the Vod menu.
     *
     * @param requestFocus flag indicating if the open should request focus for loaded content.
     */
    private void openVideoMenu(boolean requestFocus) {
        mainMenuFragment.selectVod();
        showDashboardView(requestFocus);
    }

    /*
     * Open the My Content menu.
     * @param requestFocus flag indicating if the open should request focus for loaded content.
     */
    private void openMyContentMenu(boolean requestFocus) {
        mainMenuFragment.selectMyContent();
        showDashboardView(requestFocus);
    }

    /**
     * Open the Settings menu.
     *
     * @param requestFocus flag indicating if the open should request focus for loaded content.
     */
    private void openSettingsMenu(boolean requestFocus) {
        mainMenuFragment.selectHome();
        showDashboardView(requestFocus);
    }

    /**
     * Play a channel with the given source.
     */
    public void openChannelSource(final ChannelListPanel.ChannelSource channelSource) {

        // The dashboard is hidden before the asynchronous lookup. RADIO asks for the last watched
        // radio channel; every other source uses the last watched TV channel.
        hideDashboard();
        new AsyncLibraryTask<ChannelResult>(
                () -> {
                    if (channelSource == ChannelListPanel.ChannelSource.RADIO) {
                        return ContentManager.getInstance().getLastWatchedRadioChannel();
                    } else {
                        return ContentManager.getInstance().getLastWatchedChannel();
                    }
                },
                new ResponseCallback<ChannelResult>() {
                    @Override
                    public void onSuccess(ChannelResult lastWatched) {
                        onChannelLoaded(lastWatched);
                    }

                    public void onChannelLoaded(final ChannelResult lastWatched) {
                        // A null result opens nothing. Otherwise the channel is started only when
                        // live playback is not running, judged by playerMode and playerState: a
                        // paused live channel or a movie in progress is replaced, a playing live
                        // channel is kept. The list opens in both cases.
                        if (lastWatched != null) {
                            //move to live updates
                            if (playerMode != ContentType.CHANNEL || playerState == PlayerAction.PAUSED || playerState == PlayerAction.STOPPED) {
                                // STB_BACKGROUND mode, so playChannel leaves the open dialogs in
                                // place.
                                playChannel(lastWatched.getChannel().getId(), lastWatched.getChannel().getGroupId(), lastWatched.getPosition(), null, PlayConfig.PlayMode.STB_BACKGROUND);
                            }
                            videoFragment.openChannelList(channelSource);
                        }
                    }
                }
        ).execute();
    }

    /**
     * Play the last watched channel unless live channel playback is already running.
     */
    public void openLiveTv() {
        Logger.debug(LOG_TAG, "On liveTV button pressed");

        hideDashboard();

        // Same live-running test as openChannelSource: a non-channel player mode, or a paused or
        // stopped player, causes a stop and a fresh load; with a live channel playing only the
        // dashboard is hidden.
        if (playerMode != ContentType.CHANNEL || playerState == PlayerAction.PAUSED || playerState == PlayerAction.STOPPED) {
            MediaPlayerManager.getInstance().stop();
            //load last watched channel and play
            new AsyncLibraryTask<ChannelResult>(
                    () -> ContentManager.getInstance().getLastWatchedChannel(),
                    new ResponseCallback<ChannelResult>() {
                        @Override
                        public void onSuccess(ChannelResult lastWatched) {
                            onChannelLoaded(lastWatched);
                        }

                        public void onChannelLoaded(final ChannelResult lastWatched) {
                            // STB_BACKGROUND mode, so playChannel does not dismiss dialogs.
                            playChannel(lastWatched.getChannel().getId(), lastWatched.getChannel().getGroupId(), lastWatched.getPosition(), null, PlayConfig.PlayMode.STB_BACKGROUND);
                        }
                    }
            ).execute();

        }
    }

    /**
     * Optionally show dashboard and post a runnable which focuses the main menu.
     *
     * @param hideFrontChannel flag to determine if the dashboard should be shown over the front channel (video).
     */
    private void showDashboard(boolean hideFrontChannel) {

        if (hideFrontChannel) {
            showDashboardView(false);
        }
        // The menu focus request is posted even when the dashboard was not shown by this call.
        handler.post(menuRefreshRunnable);
    }

    /**
     * Start playing a channel.
     *
     * @param channelID      id of the channel to play.
     * @param channelGroup   id of the channel group where the channel is located (category name).
     * @param channelNumber  number of the channel.
     * @param offsetInMillis the position in the video where to start.
     * @param mode           requested playback mode
     */
    public void playChannel(final String channelID, final Long channelGroup, final Long channelNumber, final Long offsetInMillis, PlayConfig.PlayMode mode) {

        // Every mode except STB_BACKGROUND also dismisses the listed dialogs, allowing state loss
        // so the dismissal does not throw when this runs from a callback after the activity state
        // was saved.
        playVideoIfAllowed(new ChannelPlayConfig(channelID, channelGroup, channelNumber, offsetInMillis, mode));
        if (mode != PlayConfig.PlayMode.STB_BACKGROUND) {
            updateDialogFragments(true);
        }
    }

    /**
     * Start playing a channel, using the number of the first channel of the full channel list.
     *
     * @param channelId      id of the channel to play.
     * @param categoryId     id of the category where the channel is located
     * @param offsetInMillis the position in the video where to start.
     * @param mode           requested playback mode
     */
    public void playChannelWithId(final String channelId, final Long categoryId, final Long offsetInMillis, PlayConfig.PlayMode mode) {
        // The channel is requested only once the lookup finishes in the callback, so this method
        // returns before any playback starts; the given id and category are passed through
        // unchanged.
        new AsyncLibraryTask<Long>(
                () -> ContentManager.getInstance().getDefaultChannel().getNumber().longValue(),
                new ResponseCallback<Long>() {
                    @Override
                    public void onSuccess(Long result) {
                        onChannelIdLoaded(result);
                    }

                    public void onChannelIdLoaded(final Long channelId2) {
                        playChannel(channelId, categoryId, channelId2, offsetInMillis, mode);
                    }
                }
        ).execute();

    }

    /**
     * Same number lookup as playChannelWithId, but channelName goes into playChannel's channel id
     * parameter and no offset is given; the intent, remote-command and recording-deleted paths
     * reach this through playChannel(String, PlayMode).
     */
    public void playChannelWithDefaults(final String channelName, final Long channelGroup, PlayConfig.PlayMode mode) {
        new AsyncLibraryTask<Long>(
                () -> ContentManager.getInstance().getDefaultChannel().getNumber().longValue(),
                new ResponseCallback<Long>() {
                    @Override
                    public void onSuccess(Long result) {
                        onChannelIdLoaded(result);
                    }

                    public void onChannelIdLoaded(final Long channelId) {
                        playChannel(channelName, channelGroup, channelId, null, mode);
                    }
                }
        ).execute();
    }

    /**
     * Play channel with default channel group by name.
     *
     * @param channelName        name of channel to play
     * @param requestedPlayMode  playback mode
     */
    public void playChannel(final String channelName, PlayConfig.PlayMode requestedPlayMode) {
        // The group is left null, so only the name and the looked-up default channel number reach
        // the play config.
        playChannelWithDefaults(channelName, null, requestedPlayMode);
    }

    /**
     * Resolves the group of the given content and plays it.
     *
     * @param movieId     id of content to play
     * @param playbackTime actual playback time
     */
    public void playMovieById(final String movieId, final long playbackTime, PlayConfig.PlayMode mode) {

        new AsyncLibraryTask<Pair<Long, Long>>(
                () -> {
                    // The group id of the channel with this id becomes playChannel's group
                    // argument, and the requested time its channel-number argument.
                    Long streamUrl = ContentManager.getInstance().getChannel(movieId).getGroupId();

                    Long requestedTime = playbackTime;
                    Long time = requestedTime == null ? ContentManager.getInstance().getDefaultChannel().getNumber() : requestedTime;

                    return new Pair<Long, Long>(streamUrl, time);
                },
                new ResponseCallback<Pair<Long, Long>>() {
                    @Override
                    public void onSuccess(Pair<Long, Long> result) {
                        onPairLoaded(result);
                    }

                    public void onPairLoaded(final Pair<Long, Long> param) {
                        playChannel(movieId, param.first, param.second, null, mode);
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        // Failures are only logged; nothing plays.
                        Logger.error(LOG_TAG, throwable);
                    }
                }
        ).execute();
    }


    /**
     * Plays content
     *
     * @param contentId            id of content to play (channel name or movie id)
     * @param playbackTime         actual playback time
     * @param requestedPlayMode    playback mode
     */
    public void startPlayback(final String contentId, final long playbackTime, final PlayConfig.PlayMode requestedPlayMode) {
        // A time of 0 takes the channel path with defaults; any other value, e.g. 120000, goes
        // through playMovieById, which looks up the group first.
        if (playbackTime == 0l) {
            playChannel(contentId, requestedPlayMode);
        } else {
            playMovieById(contentId, playbackTime, requestedPlayMode);
        }
    }

    public void playRecording(String recordingID, Long offsetInMilliseconds, PlayConfig.PlayMode mode) {
        playVideoIfAllowed(new RecordingPlayConfig(recordingID, offsetInMilliseconds, mode));
        // Dialogs are dismissed without allowing state loss; if the state is already saved the
        // dismiss failure is caught and logged and the dialogs stay open.
        updateDialogFragments(false);
    }

    public void playProgram(final String recordingID, final Long offsetInMilliseconds, PlayConfig.PlayMode mode) {
        playVideoIfAllowed(new TimeshiftedProgramPlayConfig(recordingID, offsetInMilliseconds, mode));
        // Unlike recordings, movies and trailers, timeshifted programs dismiss the dialogs
        // allowing state loss.
        updateDialogFragments(true);
    }

    public void playPlayout(final String screenTag, final Long offsetInMilliseconds, PlayConfig.PlayMode mode) {
        playVideoIfAllowed(new MoviePlayConfig(screenTag, offsetInMilliseconds, mode));
        updateDialogFragments(false);
    }

    public void playTrailer(final String screenTag, final Long offsetInMilliseconds, PlayConfig.PlayMode mode) {
        playVideoIfAllowed(new TrailerPlayConfig(screenTag, offsetInMilliseconds, mode));
        updateDialogFragments(false);
    }

    /**
     * Clears the player screen: the player views are hidden and the overlay is shown.
     */
    public void resetPlayer() {
        videoFragment.stopPlayback();
    }

    /**
     * Play given config if play is allowed
     *
     * @param config media config
     */
    public void playVideoIfAllowed(PlayConfig config) {
        // Requests made while screenOff is set are dropped, not queued; the wake-up branch of
        // eventReceiver starts the last watched channel on its own.
        if (!screenOff) {
            videoFragment.play(config);
        }
    }

    // plays immediately
    public void playConfig(PlayConfig config) {
        // Skips the standby check that playVideoIfAllowed applies.
        videoFragment.play(config);
    }

    public void playContent(final PurchasableMedia media, PlayConfig.PlayMode mode) {
        // Only the media id is used, with no start offset.
        playPlayout(media.getMediaId(), null, mode);
    }

    /**
     * Hide the current dashboard screen and show the player screen.
     */
    public void hideDashboard() {
        // Only acts while the container is visible, so repeated calls do not call showInfo again.
        if (dashboardContainer.getVisibility() == View.VISIBLE) {
            dashboardContainer.setVisibility(View.INVISIBLE);
            backgroundImage.setVisibility(View.INVISIBLE);
            videoFragment.showInfo();
        }
    }

    /**
     * Dismisses each listed dialog that is currently attached under its class-name tag; classes
     * that are neither support nor platform DialogFragments are skipped. allowStateLoss picks
     * dismissAllowingStateLoss over dismiss.
     */
    private void updateDialogFragments(boolean allowStateLoss) {
        for (Class<?> clazz : dialogFragmentClasses) {
            if (DialogFragment.class.isAssignableFrom(clazz) || android.app.DialogFragment.class.isAssignableFrom(clazz)) {
                setDialogVisible(clazz.getName(), allowStateLoss);
            }
        }
    }

    /**
     * True while one of the dialogs updateDialogFragments dismisses is open.
     */
    public boolean isPopupShown() {
        // Uses the same class-name tags as updateDialogFragments and returns at the first attached
        // one, whatever its type.
        for (Class<?> clazz : dialogFragmentClasses) {
            if (getSupportFragmentManager().findFragmentByTag(clazz.getName()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only dismisses; a tag with no attached fragment yields null and applyDialogVisibility
     * returns at once.
     */
    private void setDialogVisible(String dialogTag, boolean allowStateLoss) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(dialogTag);

        applyDialogVisibility(dialog, allowStateLoss);
    }

    private void applyDialogVisibility(DialogFragment dialog, boolean allowStateLoss) {
        if (dialog == null) {
            return;
        }

        if (allowStateLoss) {
            dialog.dismissAllowingStateLoss();
        } else {
            // dismiss() throws IllegalStateException after onSaveInstanceState; the dialog then
            // stays open and only a debug line is written.
            try {
                dialog.dismiss();
            } catch (IllegalStateException e) {
                Logger.debug("Can't perform UI operations like hiding dialog fragments after onSaveInstanceState has been called " + "without allowing state loss!");
            }
        }
    }

    public boolean isMenuOpen() {
        // This class only switches the container between VISIBLE and INVISIBLE, so any other value
        // counts as open.
        return dashboardContainer.getVisibility() != View.INVISIBLE;
    }

    /**
     * A dashboard page came to the front. The progress bar onContentSelected showed for a page
     * that was replaced before it finished loading is hidden.
     */
    public void onFragmentResumed() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Show the dashboard & focus the menu.
     */
    public void navigateBack() {
        showDashboardView(true);
    }

    /**
     * Show the dashboard view elements. If the device is running in restricted mode (kiosk) with background video enabled, audio and video keep playing in background.
     * Otherwise playback stops when the dashboard screen opens.
     *
     * @param requestFocus flag which indicates if focus should be moved to the menu items as soon as the dashboard is visible
     */
    private void showDashboardView(boolean requestFocus) {

        // The player keeps running only on a restricted device with local.SHOW_VIDEO_IN_BACKGROUND
        // true; otherwise it is stopped and its views hidden and disabled before the dashboard
        // appears.
        if (!DeviceHelper.isRestricted() || !ConfigurationManager.getInstance().get("local.SHOW_VIDEO_IN_BACKGROUND", Boolean.class)
                .booleanValue()) {
            MediaPlayerManager.getInstance().stop();

            videoFragment.hidePlayerViews();
            videoFragment.disablePlayback();
        }

        // The dashboard is made visible even when it already is; hideDashboard reverses these
        // three steps.
        dashboardContainer.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.VISIBLE);
        videoFragment.hideInfo();

        if (requestFocus) {
            dashboardContainer.requestFocus();

            // because of fragment replacement focus has to be requested via delay
            handler.post(menuRefreshRunnable);
        }

        // Restricted devices register the kiosk help set each time the dashboard opens.
        if (DeviceHelper.isRestricted()) {
            setHelpItemsForMode(true);
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Any key or touch refreshes the player info only while that overlay is visible and no
        // help screen covers it.
        if (!helpScreen.isShown() && videoFragment.isInfoVisible()) {
            videoFragment.refreshVideoInfo();
        }
    }

    /**
     * Enables fling layer with controls for the given provider.
     *
     * @param playButtonResID  id of play button icon
     * @param pauseButtonResID id of pause button icon
     * @param provider         fling control provider
     */
    public void handleSwipe(final int playButtonResID, final int pauseButtonResID, final FlingProvider provider) {
        flingLayer.show(provider);
    }

    public boolean isOverlayBlocked() {
        return flingLayer.getVisibility() == View.VISIBLE;
    }

    public boolean handleTouch(MotionEvent event) {

        // A visible cast layer swallows every touch; otherwise the event goes to the player
        // fragment, whose answer is returned.
        if (flingLayer.getVisibility() == View.VISIBLE) {
            //consumed because it is casting, cannot activate
            return true;
        } else {
            //can activate
            return videoFragment.dispatchTouch(event);
        }
    }

    @Override
    public void onEvent(EventType type, Event event) {
        // super.onEvent runs first for every type. Only the types in the array registered by
        // onResume reach this method through those subscriptions.
        super.onEvent(type, event);
        Logger.info(LOG_TAG, "onEventReceived " + type);
        if (type == EventType.COMMAND_INVOKE) {
            CommandInvokeEvent commandInvokeEvent = (CommandInvokeEvent) event;
            // A missing event, command or argument list ends the handling without any message.
            if (commandInvokeEvent == null) {
                return;
            }
            CommandBody command = commandInvokeEvent.getCommand();
            if (command == null) {
                return;
            }
            //get args
            List<String> args = command.getArguments();

            if (args == null || args.size() == 0) {
                return;
            }
            try {
                // For all three playout types the first argument is the content id. Recording
                // playout also reads a second argument as a decimal offset; a missing or
                // non-numeric value throws into the catch below, so nothing plays.
                if (command.getCommand() == PlayoutType.LIVE_CHANNEL_CHANGE || command.getCommand() == PlayoutType.RECORDING_PLAYOUT || command.getCommand() == PlayoutType.VOD_MOVIE_PLAYOUT) {
                    final String channelID = args.get(0);
                    if (command.getCommand() == PlayoutType.LIVE_CHANNEL_CHANGE) {
                        // Live changes use PUSHED mode, so playChannel also dismisses the listed
                        // dialogs.
                        playChannel(channelID, PlayConfig.PlayMode.PUSHED);
                    } else {
                        if (command.getCommand() == PlayoutType.RECORDING_PLAYOUT) {
                            final Long offset = Long.valueOf(args.get(1));
                            playRecording(channelID, offset, PlayConfig.PlayMode.PUSHED);
                        } else {
                            if (command.getCommand() == PlayoutType.VOD_MOVIE_PLAYOUT) {
                                // The movie is looked up off the main thread; a null result or a
                                // failure shows a toast and a warning naming the id.
                                new AsyncLibraryTask<PurchasableMedia>(
                                        () -> ContentQueryManager.getInstance().getMediaById(channelID),
                                        new ResponseCallback<PurchasableMedia>() {
                                            @Override
                                            public void onSuccess(PurchasableMedia result) {
                                                onMediaLoaded(result);
                                            }

                                            public void onMediaLoaded(PurchasableMedia media) {
                                                if (media != null) {
                                                    playContent(media, PlayConfig.PlayMode.PUSHED);
                                                } else {
                                                    Toast.makeText(getBaseContext(), "Movie with id " + channelID + " does not exist!", Toast.LENGTH_LONG).show();
                                                    Logger.warn("Movie with id " + channelID + " does not exist!");
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                                Toast.makeText(getBaseContext(), "Movie with id " + channelID + " does not exist!", Toast.LENGTH_LONG).show();
                                                Logger.warn("Movie with id " + channelID + " does not exist!");
                                            }
                                        }
                                ).execute();
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.error(LOG_TAG, ex);
            }
        } else if (type == EventType.CURRENT_USER_AUTHORIZATION_REMOVED) {
            logoutAndRestart();
        } else if (type == EventType.USER_TOKEN_NOT_VALID) {
            if (!userTokenDialogShown) {
                // To keep from having two dialogs.
                userTokenDialogShown = true;
                // The dialog gets action id 0, the value onAction answers with logout and restart
                // at the login screen.
                ErrorDialogFragment.newInstance(LocalizationManager.getLocalizedString(this, MessageKey.BEETV_USER_TOKEN_NOT_VALID_ANYMORE.getKey()), 0)
                        .show(getSupportFragmentManager(), ErrorDialogFragment.class.toString());
            }
        } else if (type == EventType.THEME_LOADED) {
            applyThemeBackground();
        } else if (type == EventType.EAS_MESSAGE) {
            EasMessageBody message = ((EasEvent) event).getMessage();

            // Each alert dialog is tagged with its alert id. STATIC alerts are shown only while
            // active and get their remaining time as auto-hide value; START_LIVE passes no
            // auto-hide time; STOP_LIVE finds the dialog with the same id by tag and dismisses it.
            switch (message.getAlertEventType()) {
                case STATIC:
                    if (message.isActiveNow()) {

                        Logger.debug(LOG_TAG, "EAS STATIC Message received, display popup");

                        AutoHideDialogFragment easDialog = new AutoHideDialogFragment();
                        Bundle args = new Bundle();

                        args.putLong(AutoHideDialogFragment.AUTOHIDE_ARG, message.getRemainingUntilEnd());
                        args.putString(AutoHideDialogFragment.CONTENT_ARG, message.getDescription());
                        args.putString(AutoHideDialogFragment.TITLE_ARG, LocalizationManager.getInstance().translate(MessageKey.BEETV_EAS_MESSGE_RECEIVED_DIALOG_TITLE.getKey()));

                        easDialog.setArguments(args);
                        // Not cancelable, so back or an outside touch does not close the alert.
                        easDialog.setCancelable(false);

                        easDialog.show(getSupportFragmentManager(), "EasMessagePopupFragment" + message.getAlertId());
                    } else {
                        Logger.debug(LOG_TAG, "EAS STATIC Message received, but its not active now...");
                    }

                    break;
                case START_LIVE:

                    Logger.debug(LOG_TAG, "EAS START_LIVE Message received, display popup");

                    AutoHideDialogFragment easDialog = new AutoHideDialogFragment();
                    Bundle args = new Bundle();

                    args.putString(AutoHideDialogFragment.CONTENT_ARG, message.getDescription());
                    args.putString(AutoHideDialogFragment.TITLE_ARG, LocalizationManager.getInstance().translate(MessageKey.BEETV_EAS_MESSGE_RECEIVED_DIALOG_TITLE.getKey()));

                    easDialog.setArguments(args);
                    easDialog.setCancelable(false);

                    easDialog.show(getSupportFragmentManager(), "EasMessagePopupFragment" + message.getAlertId());

                    break;
                case STOP_LIVE:

                    Logger.debug(LOG_TAG, "EAS STOP LIVE Message received, hiding popup for message with id " + message.getAlertId());

                    // A STOP_LIVE for an alert that was never shown, or is already gone, finds no
                    // fragment and does nothing.
                    AutoHideDialogFragment dialog = (AutoHideDialogFragment) getSupportFragmentManager().findFragmentByTag("EasMessagePopupFragment" + message.getAlertId());
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    break;
                default:
                    break;
            }

        } else if (type == EventType.PLAYER_STATUS_CHANGED) {
            final PlayerStatusChangedEvent playerStatusChangedEvent = (PlayerStatusChangedEvent) event;
            // Stored for the live-running checks in openLiveTv and openChannelSource.
            playerState = playerStatusChangedEvent.getStatus();
            playerMode = playerStatusChangedEvent.getContentType();
        } else if (type == EventType.GEO_BLOCKED) {
            showGeoBlockedDialog();
        } else if (type == EventType.SHOW_DVB_SCAN) {
            showDvbScanPrompt(MessageKey.BEETV_DVB_SCAN_ON_NIT_CHANGE_TITLE, MessageKey.BEETV_DVB_SCAN_ON_NIT_CHANGE_MESSAGE);
        } else if (type == EventType.RECORDING_DELETED) {

            RecordingEvent e = (RecordingEvent) event;

            // restart playback (live, on the recording's channel) if the deleted content is the one currently playing
            String deletedId = MediaPlayerManager.getInstance().getCurrentContentId();
            // A null current id means nothing is playing, so no restart happens; otherwise the
            // recording's channel starts in STB_BACKGROUND mode.
            if (deletedId != null && deletedId.equals(e.getRecordingId())) {
                playChannel(e.getChannelId(), PlayConfig.PlayMode.STB_BACKGROUND);
            }
        }
    }

    public void showGeoBlockedDialog() {
        // Not shown while the activity is finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(LocalizationManager.getLocalizedString(getApplicationContext(), MessageKey.BEETV_GEO_BLOCK_TITLE.getKey()));
        builder.setMessage(LocalizationManager.getLocalizedString(getApplicationContext(), MessageKey.BEETV_GEO_BLOCK_DESCRIPTION.getKey()) + " " + LocalizationManager
                .getLocalizedString(getApplicationContext(), MessageKey.BEETV_GEO_BLOCK_ACTION.getKey()));

        builder.setPositiveButton(LocalizationManager.getLocalizedString(getApplicationContext(), MessageKey.BEETV_OK.getKey()), (dialogInterface, i) -> {
            // OK is the only way out: the task moves to the back and the process is killed, so
            // nothing after these calls runs.
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Reset the current content if something went wrong with current user.
     */
    public void logoutAndRestart() {
        Logger.warn(LOG_TAG, "Received CURRENT_USER_AUTHORIZATION_REMOVED, reseting app!");
        finish();
        // Login starts in a cleared new task, so no activity of the current stack remains behind
        // it.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Show a help overlay in the activity.
     *
     * @param helpResId help resource identifier
     */
    public void showHelpScreen(int helpResId, HelpTarget targetView) {
        helpScreen.showHelp(helpResId, targetView);
    }

    /**
     * Setup a list of help id's for the current screen to be shown on the help overlay.
     *
     * @param helpItems help item ids
     */
    public void registerHelpScreens(List<Integer> helpItems) {
        helpScreen.setHelpItems(helpItems);
    }

    public boolean isHelpScreenEnabled() {
        return helpScreen.isActive();
    }

    public boolean dispatchHelpItem(HelpScreenLayout.HelpItemFilter itemFilter) {
        return helpScreen.dispatchItem(itemFilter);
    }

    /**
     * Setup a dismiss listener which is called when the help overlay is dismissed.
     *
     * @param listener listener to be registered on help overlay dismiss
     */
    public void setHelpDismissListener(OnDismissListener listener) {
        helpScreen.setDismissListener(listener);
    }

    /**
     * Key input is blocked while the help overlay is shown, which takes every key.
     */
    public boolean isKeyInputBlocked() {
        return helpScreen.isShown();
    }

    private boolean handleHelpKeyDown(int keyCode, KeyEvent event) {
        return helpScreen.onKeyDown(keyCode, event);
    }

    public void hideHelpScreen() {
        helpScreen.hide();
    }

    public void setHelpCloseListener(HelpScreenLayout.OnCloseHelpListener helpCloseListener) {
        helpScreen.setOnCloseHelpListener(helpCloseListener);
    }

    public void prepareHelp() {
        mainMenuFragment.showHelpOverlay();
    }

    @Override
    public void onAction(DialogFragment dialog, int actionId) {
        // Only action id 0 logs out and restarts at login; any other id is just logged.
        if (actionId == 0) {
            logoutAndRestart();
        }
        Logger.debug(LOG_TAG, "onErrorDialogDissmissCallback");
    }

    @Override
    public void onRetry(DialogFragment dialog) {
        Logger.debug(LOG_TAG, "onErrorDialogRetryCallback");
    }

    public boolean isPlaybackActive() {
        // Reports whether the player fragment shows its unlock holder; false while videoFragment
        // is null.
        return videoFragment != null && videoFragment.isUnlockHolderShown();
    }

    private void showDvbScanPrompt(final MessageKey title, final MessageKey message) {
        // Confirming selects Settings with SELECT_DVB_SCAN_SETTING set, shows the dashboard over
        // the player and posts the menu focus request.
        ConfirmDialog.show(getSupportFragmentManager(), title, message, () -> {
            Bundle dvbScan = new Bundle();
            dvbScan.putBoolean("SELECT_DVB_SCAN_SETTING", true);
            mainMenuFragment.selectSettings(dvbScan);
            showDashboard(true);
        });
    }
}
