/*
 * Provides the abstract base for the player's on-screen controls: it wires up the info bar views,
 * applies theme flags, and shows or hides the top and bottom bars together with the system bars,
 * using an auto-hide timer. Player events from EventBus (progress, status and ad progress) are
 * turned into calls to abstract hooks that subclasses implement. Touches go through
 * VodTouchController and remote keys through handleKeyEvent. initViews must run after onAttach and
 * before any show or hide, because it assigns the bar fields and registers the listeners that
 * onDestroyView removes. Fling requests are queued on a second handler with a fixed delay, and
 * each request first clears that handler, so at most one is pending.
 */
package tv.fenlebex.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingControlsView;
import tv.fenlebex.fling.FlingItem;
import tv.fenlebex.fling.FlingProvider;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.AdvertisementProgressChangedEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.events.impl.PlayerProgressChangedEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamOption;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.search.SearchDialogFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.video.callbacks.PlayerEventListener;
import tv.fenlebex.video.callbacks.RemoteActionCallbacks;
import tv.fenlebex.video.layouts.HideableRelativeLayout;
import tv.fenlebex.video.layouts.infobarbuttons.ChannelInfoBarPlayIconLayout;
import tv.fenlebex.video.layouts.infobarbuttons.InfoBarSubtitlesIconLayout;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.TrackType;
import tv.fenlebex.video.tracks.TrackSelector;
import tv.fenlebex.video.wave.WaveDrawable;
import tv.mult.fasternet.mobile.R;

/**
 * Subclasses supply the content-specific reactions (play, OK, forward, backward, progress, ads,
 * seek results), while this class owns overlay visibility, key mapping, event dispatch and the
 * delayed fling actions. The hosting activity must be a MainActivity, or onAttach throws.
 */
public abstract class VideoOverlayFragment extends AbstractFragment implements
        View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        FlingProvider,
        EventListener,
        RemoteActionCallbacks,
        PlayerEventListener {

    private static final String TAG = "a";

    /**
     * Time measured in ms after which the info bar will be auto-hidden.
     */
    private static final int HIDE_CIB_DELAY = 5 * 1000;

    /**
     * Bound to the looper of the thread that constructs the fragment. It runs both the auto-hide
     * runnable and the updateProgress posts, and cancelAutoHide removes only the hide runnable
     * from it.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in onAttach. Taps, key handling, gestureGuard and onHiddenChanged dereference it,
     * so none of them may run before attachment.
     */
    protected MainActivity activity;

    protected HideableRelativeLayout topBar;
    protected HideableRelativeLayout bottomLayout;

    protected View backImage;
    protected View okImage;
    protected View exitImage;

    protected View logoImage;
    protected View shareImage;

    /**
     * Play button of the info bar.
     */
    protected ChannelInfoBarPlayIconLayout playIcon;
    /**
     * Informs user about existence of subtitles and makes them selectable if exists.
     */
    protected InfoBarSubtitlesIconLayout subtitlesIcon;

    /**
     * Bottom bar in full screen mode.
     */
    protected View bottomBar;

    /**
     * Current visibility state of the overlay.
     */
    protected OverlayState overlayState;

    /**
     * Set only by showAuto, showManual and showPermanent, and null until the first showOverlay.
     * hideOverlay leaves it unchanged, so after a hide it still holds the last mode used.
     */
    protected VisibilityMode visibilityMode;

    /**
     * Fling controls shown over the player, if any.
     */
    protected FlingControlsView flingControls;

    /**
     * The last known id of the program being watched by the user or null.
     */
    protected Long contentId;

    /**
     * The last controls state we received from the player
     */
    protected PlayerAction playerState;

    /**
     * The last video we started playing.
     */
    protected PlayConfig currentVideo;

    /**
     * While this view is non-null and shown, hideOverlay keeps the bars visible, a screen tap does
     * not hide them, and progress events are ignored.
     */
    public void setFlingControls(FlingControlsView flingControls) {
        this.flingControls = flingControls;
    }

    /**
     * Initialize all UI elements and apply theme.
     *
     * @param rootView root view of the controls layout
     */
    public View initViews(final View rootView) {
        // Starting from NOT_VISIBLE makes the first tap or Enter key show the overlay instead of
        // trying to hide it.
        overlayState = OverlayState.NOT_VISIBLE;

        //Initialize UI elements
        topBar = (HideableRelativeLayout) rootView.findViewById(R.id.cib_top);
        bottomLayout = (HideableRelativeLayout) rootView.findViewById(R.id.cib_bottom);
        // The play and subtitles icons share this fragment as their click listener, and onClick
        // routes them by view id.
        playIcon = (ChannelInfoBarPlayIconLayout) rootView.findViewById(R.id.cib_play);
        playIcon.setOnClickListener(this);
        subtitlesIcon = (InfoBarSubtitlesIconLayout) rootView.findViewById(R.id.cib_subtitles);
        subtitlesIcon.setOnClickListener(this);

        ViewUtils.linkToContainer(subtitlesIcon, R.id.cib_bottom_bar);

        // The controller reports recognized gestures to gestureListener and consults gestureGuard,
        // which returns true while the activity has a menu open or a popup shown.
        VodTouchController gestureController = new VodTouchController(gestureListener,
                gestureGuard, getActivity());

        // The root view and the bottom bar get separate listeners from the same controller, so
        // touches on the bar can be handled apart from touches on the video area.
        rootView.setOnTouchListener(gestureController.getTouchListener());

        bottomBar = rootView.findViewById(R.id.cib_bottom_bar);
        bottomBar.setOnTouchListener(gestureController.getOverlayTouchListener());

        //Set Actions for basic menu buttons
        okImage = rootView.findViewById(R.id.ok_image);
        okImage.setOnClickListener(this);
        ViewUtils.prepareButton(okImage);

        exitImage = rootView.findViewById(R.id.exitImage);
        exitImage.setOnClickListener(this);
        ViewUtils.prepareButton(exitImage);

        backImage = rootView.findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        ViewUtils.prepareBackButton(backImage);

        logoImage = rootView.findViewById(R.id.logo_image);

        shareImage = rootView.findViewById(R.id.share_image);

        // Subscribing here lets the overlay come back when the user swipes the navigation bar in
        // while the system UI is hidden.
        rootView.setOnSystemUiVisibilityChangeListener(this);

        //Apply theme to controls/icons
        applyTheme(rootView);

        //Register to notifications bus
        registerListeners();

        // In right-to-left locales the progress container is forced left-to-right, so the timeline
        // still runs from start on the left to end on the right.
        if (DeviceHelper.isRtl()) {
            rootView.findViewById(R.id.cib_bottom_progress_container).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Starting as STOPPED makes canShowControls return false until the first status event
        // arrives.
        playerState = PlayerAction.STOPPED;
        return rootView;
    }

    /**
     * Unregistering and cancelling here keeps events and a pending auto-hide from reaching views
     * after they are destroyed. Fling tasks already queued on delayHandler are not cleared here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterListeners();
        cancelAutoHide();
    }

    /**
     * Keep this list of event types in step with registerListeners; a type left out here would
     * stay subscribed after the view is gone.
     */
    public void unregisterListeners() {
        EventBus.getInstance()
                .unregister(this,
                        EventType.PLAYER_PROGRESS_CHANGED,
                        EventType.PLAYER_STATUS_CHANGED,
                        EventType.ADVERTISEMENT_PROGRESS_CHANGED);
    }

    public void registerListeners() {
        EventBus.getInstance().register(this, true, new EventType[]{
                EventType.PLAYER_PROGRESS_CHANGED,
                EventType.PLAYER_STATUS_CHANGED,
                EventType.ADVERTISEMENT_PROGRESS_CHANGED
        });
    }

    /**
     * Called from initViews after every view field is assigned, because it reads bottomBar,
     * okImage, exitImage, logoImage and shareImage. Each control's visibility comes from a theme
     * flag read with the default given as the second argument to readFlag.
     */
    private void applyTheme(View rootView) {

        ThemeHelper.applyThemeToChild(rootView,
                R.id.channel_hd_capability_img,
                ThemeConfig.create().setImageRes(R.drawable.icon_quality_hd));

        ThemeHelper.applyThemeToChild(rootView,
                R.id.cib_bottom_progress_container,
                ThemeConfig.create()
                        .setBackgroundColor("color-player"));

        ThemeHelper.applyBackgroundDrawable(bottomBar, new WaveDrawable(getActivity()));


        // The search icon gets its own oval background coloured with "color-search".
        ShapeDrawable searchBackGround = new ShapeDrawable(new OvalShape());
        searchBackGround.getPaint().setColor(ThemeHelper.resolveColor("color-search"));

        ThemeHelper.applyThemeToChild(rootView, R.id.cib_search_icon, ThemeConfig.create().setImageRes(R.drawable.search_icon));
        ThemeHelper.applyBackgroundDrawable(rootView.findViewById(R.id.cib_search_icon), searchBackGround);

        // A single oval drawable coloured with "color-player" is reused as the background of the
        // back, share, OK and exit buttons.
        ShapeDrawable playerBackGround = new ShapeDrawable(new OvalShape());
        playerBackGround.getPaint().setColor(ThemeHelper.resolveColor("color-player"));

        // On restricted devices the back button shows the menu icon and the OK button shows the OK
        // icon. On other devices they show the video back and video menu icons.
        ThemeHelper.applyThemeToChild(rootView, R.id.back_image, ThemeConfig.create().setImageRes(DeviceHelper.isRestricted() ? R.drawable.menu_icon : R.drawable.video_back_icon));
        ThemeHelper.applyBackgroundDrawable(rootView.findViewById(R.id.back_image), playerBackGround);

        ThemeHelper.applyThemeToChild(rootView, R.id.share_image, ThemeConfig.create().setImageRes(R.drawable.content_options_share));
        ThemeHelper.applyBackgroundDrawable(rootView.findViewById(R.id.share_image), playerBackGround);

        ThemeHelper.applyTheme(okImage, ThemeConfig.create().setImageRes(DeviceHelper.isRestricted() ? R.drawable.video_ok_icon : R.drawable.video_menu_icon));
        ThemeHelper.applyBackgroundDrawable(okImage, playerBackGround);

        ThemeHelper.applyThemeToChild(rootView, R.id.logo_image, ThemeConfig.create().setImageRes(R.drawable.default_theme_image_logo));

        boolean showExitButton = ThemeHelper.readFlag("playout-button-poweroff", true);
        // The exit button is themed and made visible only on restricted devices when
        // "playout-button-poweroff" is true, which is the default. Otherwise its visibility stays
        // as the layout declares it.
        if (DeviceHelper.isRestricted() && showExitButton) {
            ThemeHelper.applyTheme(exitImage, ThemeConfig.create().setImageRes(R.drawable.power));
            ThemeHelper.applyBackgroundDrawable(exitImage, playerBackGround);
            exitImage.setVisibility(View.VISIBLE);
        }

        // The operator logo is hidden unless the theme turns it on, because this flag defaults to
        // false.
        boolean showLogo = ThemeHelper.readFlag("operator-logo", false);
        logoImage.setVisibility(showLogo ? View.VISIBLE : View.GONE);

        boolean showOkImage = ThemeHelper.readFlag("playout-button-ok", true);
        okImage.setVisibility(showOkImage ? View.VISIBLE : View.GONE);

        // Both the theme flag and the "local.SHARE_OPTION_ENABLED" configuration value must be
        // true. The click listener is attached only in that case, so a hidden share button never
        // reaches onClick.
        boolean showShareButton = ThemeHelper.readFlag("playout-button-share", true) &&
                ConfigurationManager.getInstance().get("local.SHARE_OPTION_ENABLED", Boolean.class).booleanValue();

        if (showShareButton) {
            shareImage.setVisibility(View.VISIBLE);
            shareImage.setOnClickListener(this);
            ViewUtils.prepareButton(shareImage);
        }

        View searchView = rootView.findViewById(R.id.cib_search_icon);
        // Whether the search tab is enabled decides both the icon's visibility and whether tapping
        // it opens the search dialog.
        boolean searchEnabled = ThemeHelper.isTabEnabled("search-layout");
        if (searchEnabled) {
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchDialogFragment.showDialog(getActivity());
                }
            });
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * Seeks to absolute position 0 on a background task. On success the overlay is shown in AUTO
     * mode, so it disappears after five seconds. A failure is only logged.
     */
    private void playFromStart() {
        new AsyncLibraryTask<>(() -> {
            MediaPlayerManager.getInstance().seek(SeekMode.ABSOLUTE, 0L);
            return true;
        }, new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                // The callback is a raw ResponseCallback, so the task's true result arrives as an
                // Object and is cast back to Boolean.
                this.onPlayFromStartSuccess((Boolean) o);
            }

            public void onPlayFromStartSuccess(Boolean aBoolean) {
                showOverlay(VisibilityMode.AUTO);
                Logger.debug(TAG, "Play from start success");
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.error(TAG, "Play from start failed", throwable);
            }
        }).execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrows the cast failure with a message naming the context, so a wrong host
            // activity fails at attach time.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    /**
     * Hiding only resets the state and stops the timer, without animating the bars. Showing again
     * brings the overlay up in AUTO mode unless the activity reports that the overlay is blocked.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            overlayState = OverlayState.NOT_VISIBLE;
            cancelAutoHide();
        } else {
            if (!activity.isOverlayBlocked()) {
                showOverlay(VisibilityMode.AUTO);
            }
        }
    }

    /**
     * Informs whether Fling screen is shown or not.
     */
    private boolean isFlingShown() {
        // Null-safe, so this returns false until setFlingControls supplies a view.
        return flingControls != null && flingControls.isShown();
    }

    /**
     * Callback triggered on display area swipe.
     */
    protected void onSwipe(int dx, int dy) {
        // Swipes are forwarded to the activity together with this fragment, so the activity can
        // act on the current overlay.
        activity.handleSwipe(dx, dy, this);
    }

    protected boolean handleTouch(MotionEvent ev) {
        return activity.handleTouch(ev);
    }

    /**
     * Needed in order to hide/show status/navigation bars.
     * <p/>
     * Is called by the system in certain events. We are interested mainly in
     * {@code View.SYSTEM_UI_FLAG_HIDE_NAVIGATION} change.
     */
    @Override
    public void onSystemUiVisibilityChange(final int visibilityFlags) {
        // XOR yields the bits that changed since the last callback. For example, if the previous
        // flags had SYSTEM_UI_FLAG_HIDE_NAVIGATION set and the new flags are 0, the changed bits
        // include that flag and the new flags lack it, so the branch below fires when uiVisible is
        // false.
        final int changedFlags = systemUiFlags ^ visibilityFlags;
        // Stored before the check, so the next callback compares against this report.
        systemUiFlags = visibilityFlags;
        // While the system UI is hidden, show the overlay again once the navigation bar reappears.
        if (!uiVisible && (changedFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibilityFlags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
            // Only an AUTO overlay state keeps AUTO mode and its timer. MANUAL or NOT_VISIBLE,
            // which is the usual state after hideOverlay, brings the overlay back in MANUAL mode.
            showOverlay(overlayState == OverlayState.AUTO ? VisibilityMode.AUTO : VisibilityMode.MANUAL);
        }
    }

    /**
     * Last system UI flags reported to onSystemUiVisibilityChange, starting at 0.
     */
    @SuppressWarnings("deprecation")
    private int systemUiFlags;

    /**
     * On restricted devices the system bars are never toggled and uiVisible keeps its initial
     * true. Elsewhere the show or hide call is made only when the requested value differs, which
     * avoids repeated setSystemUiVisibility calls from the two calls in showOverlay.
     */
    private void setUiVisible(boolean visible) {
        if (DeviceHelper.isRestricted()) {
            return;
        }
        if (uiVisible != visible) {
            if (!visible) {
                hideSystemUi();
            } else {
                showSystemUi();
            }
        }
        uiVisible = visible;
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void hideSystemUi() {

        // getView is null before the view is created or after it is destroyed. Then nothing is
        // applied, although setUiVisible still records the new value.
        if (getView() != null) {
            // Sticky immersive full screen hides both the status and navigation bars. The layout
            // flags keep the content laid out as if the bars were absent, so the video does not
            // resize when they reappear.
            getView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @SuppressWarnings("deprecation")
    private void showSystemUi() {
        if (getView() != null) {
            // Only the bar-hiding flags are dropped. The layout flags stay, so the video keeps the
            // same layout while the system bars are visible.
            getView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Tracks what this class last requested, not the actual system state, and starts as true.
     */
    private boolean uiVisible = true;

    /**
     * Handles touch gestures on the video screen and shows or hides the overlay.
     */
    private final VodTouchController.GestureCallbacks gestureListener = new VodTouchController.GestureCallbacks() {

        @Override
        public void onScreenTap(float x, float y) {
            // First tap shows the info bar and the second hides it when the screen is pressed.
            if (overlayState == OverlayState.NOT_VISIBLE) {
                // Showing by tap uses MANUAL mode, so the overlay stays until the next tap. A tap
                // on a visible overlay hides it unless fling controls are on screen.
                showOverlay(VisibilityMode.MANUAL);
            } else if (!isFlingShown()) {
                hideOverlay();
            }
        }

        @Override
        public void onSwipeUp() {
        }

        @Override
        public void onSwipeDown() {
        }

        @Override
        public void onOverlayTap() {
            //nothing todo
        }

        @Override
        public void onOverlayLongPress() {
            // A long press on the overlay acts like pressing the OK button.
            VideoOverlayFragment.this.onOkPressed();
        }

        @Override
        public void onLongPressAt(int dx, int dy) {
            // A long press at a point is forwarded through onSwipe to the activity with its
            // offsets.
            VideoOverlayFragment.this.onSwipe(dx, dy);
        }

        @Override
        public void onSkipBackward() {
        }

        @Override
        public void onSkipForward() {
        }

        @Override
        public void onSeekBackward() {
        }

        @Override
        public void onSeekForward() {
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            return VideoOverlayFragment.this.handleTouch(event);
        }
    };

    /**
     * Reads the activity on every call, so it reflects menus and popups opened after the
     * controller was built.
     */
    protected final VodTouchController.TouchGate gestureGuard = new VodTouchController.TouchGate() {
        @Override
        public boolean isInterceptEnabled() {
            return activity.isMenuOpen() || activity.isPopupShown();
        }
    };

    /**
     * The mode is checked when the runnable runs, not when it was posted, so a switch to PERMANENT
     * in between keeps the overlay visible.
     */
    private final Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            if (visibilityMode != VisibilityMode.PERMANENT) {
                hideOverlay();
            }
        }
    };

    /**
     * There is no default branch. A null mode makes the switch throw NullPointerException.
     */
    protected void applyVisibilityMode(VisibilityMode mode) {
        switch (mode) {
            case AUTO:
                showAuto();
                break;
            case MANUAL:
                showManual();
                break;
            case PERMANENT:
                showPermanent();
                break;
        }
    }

    protected VisibilityMode getVisibilityMode() {
        return this.visibilityMode;
    }

    /**
     * Cancelling the timer keeps an earlier AUTO countdown from hiding a manually shown overlay.
     */
    protected void showManual() {
        cancelAutoHide();
        visibilityMode = VisibilityMode.MANUAL;
    }

    protected void showPermanent() {
        cancelAutoHide();
        visibilityMode = VisibilityMode.PERMANENT;
    }

    /**
     * Reschedules rather than adds, so calling it again restarts the full five-second countdown.
     */
    protected void showAuto() {
        scheduleAutoHide();
        visibilityMode = VisibilityMode.AUTO;
    }

    /**
     * Show player controls.
     * <p/>
     * Makes the info bar fade in and applies the given visibility mode.
     *
     * @param mode visibility mode to apply
     */
    protected void showOverlay(VisibilityMode mode) {
        // The mode is applied before the animations, so an AUTO countdown starts as the bars begin
        // to fade in. System UI is made visible at once and again when the bottom bar finishes,
        // which setUiVisible turns into a single change.
        applyVisibilityMode(mode);
        setUiVisible(true);
        topBar.show(null);
        bottomLayout.show(new HideableRelativeLayout.DoneListener() {
            @Override
            public void onDone() {
                setUiVisible(true);
            }
        });
        // OverlayState has no PERMANENT value, so a permanent overlay is recorded as AUTO.
        // visibilityMode still keeps the timer from hiding it.
        overlayState = mode == VisibilityMode.MANUAL ? OverlayState.MANUAL : OverlayState.AUTO;
    }

    /**
     * Hide player controls.
     * <p/>
     * Makes the info bar fade out.
     */
    protected void hideOverlay() {
        // The timer is always cancelled, but while fling controls are shown the bars stay and
        // overlayState is unchanged. Otherwise the system bars are hidden only after the bottom
        // bar's hide animation completes.
        cancelAutoHide();
        if (!isFlingShown()) {
            topBar.hide(null);
            bottomLayout.hide(new HideableRelativeLayout.DoneListener() {
                @Override
                public void onDone() {
                    setUiVisible(false);
                }
            });

            overlayState = OverlayState.NOT_VISIBLE;
        }
    }

    /**
     * Refreshes the overlay timeout.
     */
    public void refreshAutoHide() {
        // Restarts the countdown only for a visible overlay in AUTO mode. Manual and permanent
        // overlays are left untouched.
        if (overlayState != OverlayState.NOT_VISIBLE && getVisibilityMode() == VisibilityMode.AUTO) {
            showAuto();
        }
    }

    /**
     * Only ACTION_DOWN is handled, and the key code is first mapped by RemoteKeyHandler. The
     * return value is true when the key was consumed. Unmapped codes, key-up events and Back on a
     * restricted device with a hidden overlay return false, so the caller can handle them.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int mappedCode = RemoteKeyHandler.handleKey(keyCode);

            // Codes above the Android range are remote specific keys mapped by RemoteKeyHandler.
            if (mappedCode == KeyEvent.KEYCODE_ENTER) {
                // Enter shows a hidden overlay in MANUAL mode, and on a visible overlay acts as
                // the OK button.
                toggleOverlay();
                return true;
            } else if (mappedCode == 2030) {
                // This branch consumes the key and navigates back through the activity.
                activity.navigateBack();
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                onPlayPressed();
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
                // Record is consumed without any action, so it does not propagate to other
                // handlers.
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                // For previous, rewind, next and fast-forward, the first press only shows the
                // overlay and later presses step backward or forward. scheduleAutoHide then starts
                // the timer even in MANUAL mode, so the overlay hides after five seconds unless it
                // is PERMANENT.
                if (canShowControls()) {
                    if (isOverlayHidden()) {
                        showOverlay(VisibilityMode.MANUAL);
                    } else {
                        onBackward();
                    }
                    scheduleAutoHide();
                }
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // Fast-forward additionally requires the content to be seekable. The other three
                // step keys check only canShowControls.
                if (canShowControls() && isSeekable()) {
                    if (isOverlayHidden()) {
                        showOverlay(VisibilityMode.MANUAL);
                    } else {
                        onForward();
                    }
                    scheduleAutoHide();
                }
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (canShowControls()) {
                    if (isOverlayHidden()) {
                        showOverlay(VisibilityMode.MANUAL);
                    } else {
                        onBackward();
                    }
                    scheduleAutoHide();
                }
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                if (canShowControls()) {
                    if (isOverlayHidden()) {
                        showOverlay(VisibilityMode.MANUAL);
                    } else {
                        onForward();
                    }
                    scheduleAutoHide();
                }
                return true;
            } else if (mappedCode == 2031) {
                onOkPressed();
                return true;
            } else if (mappedCode == 2034) {
                // Opens the track picker with true, as the subtitles icon does, and only when that
                // icon is enabled. Otherwise the key is consumed silently.
                if (subtitlesIcon.isEnabled()) {
                    showTrackPicker(true);
                }
                return true;
            } else if (mappedCode == 2055) {
                // Restarts the current content from position 0 and shows the overlay on success.
                playFromStart();
                return true;
            } else if (mappedCode == 2045) {
                // Opens the picker with false when tracks are available, otherwise shows a
                // localized toast that audio tracks are not available.
                if (subtitlesIcon.isEnabled()) {
                    showTrackPicker(false);
                } else {
                    Toast.makeText(getContext(), LocalizationManager.getInstance().get(MessageKey.BEETV_AUDIOS_NOT_AVAILABLE, String.class), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (mappedCode == 2044) {
                // Opens the picker with true when tracks are available, otherwise shows a
                // localized toast that subtitles are not available.
                if (subtitlesIcon.isEnabled()) {
                    showTrackPicker(true);
                } else {
                    Toast.makeText(getContext(), LocalizationManager.getInstance().get(MessageKey.BEETV_SUBTITLES_NOT_AVAILABLE, String.class), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (mappedCode == KeyEvent.KEYCODE_BACK) {
                // On unrestricted devices Back closes the fling controls if shown, navigates back,
                // allows the screen to turn off and is consumed. On restricted devices it only
                // hides a visible overlay.
                if (!DeviceHelper.isRestricted()) {
                    if (isFlingShown()) {
                        flingControls.hide();
                    }
                    activity.navigateBack();
                    activity.allowScreenOff();
                    return true;
                }
                if (overlayState != OverlayState.NOT_VISIBLE) {
                    hideOverlay();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks that player status allows controls to be shown.
     *
     * @return {@code false} while the player is playing, paused, seeking or stopped, {@code true} otherwise.
     */
    private boolean canShowControls() {
        // Returns true only for player states other than the four listed, so while the status is
        // PLAY, PAUSE, SEEKING or STOPPED the step keys do nothing but are still consumed.
        switch (playerState) {
            case PLAY:
            case PAUSE:
            case SEEKING:
            case STOPPED:
                return false;
        }

        return true;
    }

    /**
     * Shows a hidden overlay in MANUAL mode. Otherwise delegates to onOkPressed, which lets the
     * subclass decide what OK means on a visible overlay.
     */
    protected void toggleOverlay() {
        if (overlayState == OverlayState.NOT_VISIBLE) {
            showOverlay(VisibilityMode.MANUAL);
        } else {
            onOkPressed();
        }
    }

    /**
     * Informs whether overlay is not shown.
     *
     * @return {@code true} if overlay is hidden, {@code false} otherwise.
     */
    private boolean isOverlayHidden() {
        return overlayState == OverlayState.NOT_VISIBLE;
    }

    /**
     * Views with other ids are ignored. The share click records a true value under
     * SHARE_BUTTON_PRESSED_KEY before delegating to the subclass.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
                goBack();
                break;
            case R.id.share_image:
                SharedPreferenceStore.create().putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), getContext());
                onShareRequested();
                break;
            case R.id.ok_image:
                onOkPressed();
                break;
            case R.id.exitImage:
                finishActivity();
                break;
            case R.id.cib_play:
                onPlayPressed();
                break;
            case R.id.cib_record:
                onRecordPressed();
                break;
            case R.id.cib_subtitles:
                if (subtitlesIcon.isEnabled()) {
                    showTrackPicker(true);
                }
                break;
        }
    }

    abstract void onShareRequested();

    private void goBack() {
        activity.navigateBack();
    }

    /**
     * Uses getActivity rather than the activity field, so nothing happens when the fragment is
     * detached.
     */
    private void finishActivity() {

        Activity activity = getActivity();

        if (null != activity) {
            activity.finish();
        }
    }

    /**
     * Cancelling first keeps at most one hide pending. For example, calls at 0 s and at 3 s lead
     * to a single hide at 8 s.
     */
    protected void scheduleAutoHide() {
        cancelAutoHide();
        handler.postDelayed(hideControlsRunnable, HIDE_CIB_DELAY);
    }

    protected void cancelAutoHide() {
        handler.removeCallbacks(hideControlsRunnable);
    }

    /**
     * Looks up the localized text for the key and shows it in a dismissible toast.
     */
    protected void showError(MessageKey messageKey) {
        String message = LocalizationManager.getInstance().get(messageKey, String.class);
        ToastHelper.showDismissToast(getActivity(), message);
    }

    /**
     * An enum which describes the visibility state of the player overlay
     */
    protected enum OverlayState {
        /**
         * The overlay is hidden
         */
        NOT_VISIBLE,
        /**
         * Controls are shown by the user
         */
        MANUAL,
        /**
         * Controls are shown automatically by the player and will be hidden after
         * the specified period of time
         */
        AUTO
    }

    /**
     * Describes the current visibility "mode" for the player.
     */
    public enum VisibilityMode {
        /**
         * Controls are shown by the user and are not hidden automatically.
         */
        MANUAL,
        /**
         * Auto - controls are shown automatically by the player and will be hidden
         * after the specified period of time.
         */
        AUTO,
        /**
         * "Sticky" controls - they remain visible and do not auto-hide.
         */
        PERMANENT
    }

    /**
     * Returns null until a video has been started. The position is included only for non-channel
     * content, and contentId may be null.
     */
    @Override
    public FlingItem fetch() {
        if (currentVideo == null) {
            return null;
        }

        final String videoId = currentVideo.getContentId();
        final ContentType contentType = currentVideo.getContentType();

        //The playback position is interesting only in vod / catchup contexts.
        final Long playbackPosition = contentType != ContentType.CHANNEL ? this.playbackPosition : null;

        return new FlingItem(videoId, contentType, this.contentId, playbackPosition);
    }

    /**
     * Playback position measured in ms.
     */
    protected long playbackPosition = 0;
    /**
     * Delay in ms before a queued seek or playback request is executed.
     */
    private final int UNDE_TICK_INTERVAL = 3000;
    /**
     * Kept apart from handler, so release clears only queued fling actions and never the auto-hide
     * or progress posts. All three fling setters post here with the same delay.
     */
    private final Handler delayHandler = new Handler();

    /**
     * Performs an absolute seek to the stored position on a background task and passes the task's
     * outcome to the caller's callback.
     */
    private class SeekTask implements Runnable {
        private final long position;
        private final ResponseCallback<Boolean> callback;

        public SeekTask(long position, ResponseCallback<Boolean> callback) {
            this.position = position;
            this.callback = callback;
        }

        public void run() {
            new AsyncLibraryTask(() -> {
                MediaPlayerManager.getInstance().seek(SeekMode.ABSOLUTE, position);
                return true;
            }, callback).execute();
        }
    }

    /**
     * Starts playback directly on the handler's thread and reports success to the callback whether
     * or not an activity was present.
     */
    private class PlayItemTask implements Runnable {
        private final String channelId;
        private final long position;
        private final ResponseCallback<Boolean> callback;

        public PlayItemTask(String channelId, long position, ResponseCallback<Boolean> callback) {
            this.channelId = channelId;
            this.position = position;
            this.callback = callback;
        }

        public void run() {
            MainActivity activity = (MainActivity) VideoOverlayFragment.this.getActivity();

            if (activity != null) {
                activity.startPlayback(channelId, position, PlayConfig.PlayMode.NORMAL);
            }

            callback.onSuccess(true);
        }
    }

    /**
     * Starts channel playback on a background task with a null third argument and reports the
     * outcome to the callback.
     */
    private class ChannelSwitchTask implements Runnable {
        private final String channelId;
        private final ResponseCallback<Boolean> callback;

        public ChannelSwitchTask(String channelId, ResponseCallback<Boolean> callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        public void run() {
            new AsyncLibraryTask(() -> {
                MediaPlayerManager.getInstance().startPlayback(ContentType.CHANNEL, channelId, null);
                return true;
            }, callback).execute();
        }
    }

    /**
     * Dispatches the three event types this fragment registers for. Events of other types are
     * ignored.
     */
    @Override
    public void onEvent(EventType eventType, Event event) {
        if (eventType == EventType.PLAYER_PROGRESS_CHANGED) {

            // Progress events are handled only while the fling controls are not shown
            if (!isFlingShown()) {
                PlayerProgressChangedEvent progressChangedEvent = (PlayerProgressChangedEvent) event;
                // The position is stored before the subclass is told, so fetch reports the last
                // position received before fling controls appeared, because updates stop while
                // they are shown.
                this.playbackPosition = progressChangedEvent.getPosition();
                this.onProgressChanged(
                        playbackPosition,
                        progressChangedEvent.getBufferPosition(),
                        progressChangedEvent.getDuration(),
                        progressChangedEvent.getContentUid(),
                        progressChangedEvent.getProgramId());
            }
        } else if (eventType == EventType.PLAYER_STATUS_CHANGED) {
            PlayerStatusChangedEvent playerStatusChangedEvent = (PlayerStatusChangedEvent) event;
            // The status is stored and passed to the subclass before the subtitles icon is
            // updated, so the subclass sees the new state first.
            playerState = playerStatusChangedEvent.getStatus();
            onPlayerStateChanged(playerState);

            if (playerState == PlayerAction.PLAYING) {
                // The icon is shown only while playing and only when there is at least one
                // subtitle or audio track. Every other status hides it.
                AvailableTracks subtitleTracks = MediaPlayerManager.getInstance().getSubtitleTracks();
                AvailableTracks audioLangs = MediaPlayerManager.getInstance().getAudioTracks();

                if ((subtitleTracks != null && !CollectionUtils.isEmpty(subtitleTracks.getTracks())) ||
                        (audioLangs != null && !CollectionUtils.isEmpty(audioLangs.getTracks()))) {

                    // If we have subtitles show the icon.
                    subtitlesIcon.showIcon();
                } else {
                    //HIDE IF HIDDEN
                    subtitlesIcon.hideIcon();
                }
            } else {
                //HIDE
                subtitlesIcon.hideIcon();
            }
        } else if (eventType == EventType.ADVERTISEMENT_PROGRESS_CHANGED) {
            AdvertisementProgressChangedEvent progressChangedEvent = (AdvertisementProgressChangedEvent) event;
            if (progressChangedEvent.isAdPlaying()) {
                onAdStarted();
            } else {
                // When an ad ends, a visible overlay is hidden without a completion listener, so
                // the system bars are not hidden again by this path.
                if (overlayState != OverlayState.NOT_VISIBLE) {
                    overlayState = OverlayState.NOT_VISIBLE;
                    topBar.hide(null);
                    bottomLayout.hide(null);
                }

                // The end of an ad is reported to the subclass as a seek result with its success
                // flag and progress.
                onSeekResult(progressChangedEvent.isSuccessful(), progressChangedEvent.getProgress());
            }
        }
    }

    /**
     * Called when a triggered seek finishes.
     */
    abstract void onSeekResult(boolean isSuccess, long progress);

    /**
     * Called on advertisement start
     */
    abstract void onAdStarted();

    /**
     * Called on advertisement end
     */
    abstract void onAdFinished();

    protected abstract void onProgressChanged(Long progress, Long bufferPosition, Long total, String contentUid,
                                              String programId);

    @Override
    public void onPlaybackEnded() {
    }

    @Override
    public void onSeekStarted() {
    }

    @Override
    public void onSeekProgressChanged(int progress) {
    }

    @Override
    public void onSeekFinished() {
    }

    @Override
    public void onSeekTo(int position) {
    }

    @Override
    public void onBufferingChanged(boolean bufferingStarted) {
    }

    /**
     * Shows the help screens of the overlay, if it has any.
     */
    public void showHelpScreen() {
    }

    protected abstract void onPlayPressed();

    protected abstract void onRecordPressed();

    protected abstract void onOkPressed();

    protected abstract void onPlayerStateChanged(PlayerAction state);

    /**
     * Called when the player begins playing a new video.
     *
     * @param config configuration of the playing video
     */
    public abstract void onVideoChanged(PlayConfig config);

    public void onOverlayShown() {
        //nothing todo
    }

    /**
     * Posts a progress update to the UI thread.
     */
    public void updateProgress(final Long progress, final Long total, final Long bufferPosition, final String audioLanguage,
                               final String subtitleLang) {
        // Posting makes the subclass callback run on the handler's looper rather than on the
        // caller's thread.
        handler.post(() -> onProgressChanged(progress, total, bufferPosition, audioLanguage, subtitleLang));

    }

    @Override
    public void setBookmark(long bookmark, ResponseCallback<Boolean> callback) {
        // Calling release first cancels any pending fling action. For example, setBookmark
        // followed by setWatched within 3000 ms runs only the channel switch.
        this.release();
        delayHandler.postDelayed(new SeekTask(bookmark, callback), UNDE_TICK_INTERVAL);
    }

    @Override
    public void setBookmarkForContent(String assetId, long bookmark, ResponseCallback<Boolean> callback) {
        this.release();
        delayHandler.postDelayed(new PlayItemTask(assetId, bookmark, callback), UNDE_TICK_INTERVAL);
    }

    @Override
    public void setWatched(String channelId, ResponseCallback<Boolean> callback) {
        this.release();
        delayHandler.postDelayed(new ChannelSwitchTask(channelId, callback), UNDE_TICK_INTERVAL);
    }

    @Override
    public void release() {
        // A null token removes every callback and message queued on delayHandler.
        delayHandler.removeCallbacksAndMessages(null);
    }

    public abstract void onForward();

    public abstract void onBackward();

    public abstract boolean isSeekable();

    /**
     * Called when VideoFragment shows the overlay on request.
     */
    public abstract void onPlaybackCompleted();

    /**
     * The selector queries MediaPlayerManager on each call, so the picker sees the current
     * stream's tracks. A selection is applied to the player at once and saved as a channel
     * preference only when a channel is current.
     */
    private void showTrackPicker(boolean isInitialTab) {
        TrackSelector videoTracks = new TrackSelector() {
            @Override
            public AvailableTracks getSubtitleTracks() {
                return MediaPlayerManager.getInstance().getSubtitleTracks();
            }

            @Override
            public AvailableTracks getAudioTracks() {
                return MediaPlayerManager.getInstance().getAudioTracks();
            }

            @Override
            public void selectSubtitle(int position) {
                MediaPlayerManager.getInstance().selectSubtitleTrack(position);

                // Checked before applyTrackChange, which looks the channel up again and returns
                // early if it is null.
                if (hasChannel()) {
                    applyTrackChange(TrackType.SUBTITLE, position);
                }
            }

            @Override
            public void selectAudio(int position) {
                MediaPlayerManager.getInstance().selectAudioTrack(position);

                if (hasChannel()) {
                    applyTrackChange(TrackType.AUDIO, position);
                }
            }
        };

        ContentActions.openVideo(getActivity(), videoTracks, isInitialTab);
    }

    private boolean hasChannel() {
        return null != MediaPlayerManager.getInstance().getCurrentChannel();
    }

    /**
     * An audio choice is saved whenever its language differs from the channel default. A subtitle
     * choice is considered only for positions above 0.
     */
    private void applyTrackChange(TrackType trackType, int position) {
        ChannelDetails channelDetails = MediaPlayerManager.getInstance().getCurrentChannel();

        if (channelDetails == null) {
            return;
        }

        switch (trackType) {
            case AUDIO: {
                AvailableTracks audioLangs = MediaPlayerManager.getInstance().getAudioTracks();
                // Only the audio argument is set, so saveLanguagePreferences leaves the subtitle
                // preference untouched.
                String language = getTrackNameIfChanged(channelDetails, findTrackById(position, audioLangs));
                saveLanguagePreferences(channelDetails.getId(), language, null);
            }

            break;
            case SUBTITLE: {
                if (position > 0) {
                    AvailableTracks subtitleTracks = MediaPlayerManager.getInstance().getSubtitleTracks();
                    String language = getTrackNameIfChanged(channelDetails, findTrackById(position, subtitleTracks));
                    saveLanguagePreferences(channelDetails.getId(), null, language);
                }
            }

            break;
        }
    }

    /**
     * Nothing is sent when neither language changed. Otherwise the update and its log line run on
     * a background task whose result is unused.
     */
    private void saveLanguagePreferences(Long channelId, String audioLanguage, String subtitleLanguage) {
        if (audioLanguage == null && subtitleLanguage == null) {
            return;
        }

        new AsyncLibraryTask(() -> {
            ContentManager.getInstance().updateLanguagePreferences(String.valueOf(channelId), audioLanguage, subtitleLanguage);
            Logger.debug(VideoOverlayFragment.class.getSimpleName(), "Language preferences changed: " + audioLanguage + ", " + subtitleLanguage);
            return null;
        }).execute();
    }

    /**
     * Matches the given value against each track's id, not its list index, and returns the first
     * match. It returns null when tracks is null or no id matches.
     */
    private StreamOption findTrackById(int position, AvailableTracks tracks) {
        StreamOption selected = null;
        if (tracks != null) {
            for (StreamOption track : tracks.getTracks()) {
                if (track.getId() == position) {
                    selected = track;
                    break;
                }
            }
        } else {
            selected = null;
        }

        return selected;
    }

    /**
     * Returns the track's language only when it differs from the channel default, compared
     * case-insensitively. For example, with default "en", a track "EN" gives null and a track "de"
     * gives "de".
     */
    private String getTrackNameIfChanged(ChannelDetails channelDetails, StreamOption audioLang) {
        if (audioLang == null || channelDetails == null) {
            return null;
        }

        if (!audioLang.getLanguage().equalsIgnoreCase(channelDetails.getDefaultLanguage())) {
            return audioLang.getLanguage();
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
