/*
 * Runs the video player screen. It embeds the player views that MediaPlayerManager owns, keeps an
 * info overlay fragment that matches the content being played, and shows a spinner, an error text
 * and an unlock button around the video. A play request goes through play, which updates the
 * overlay, then ensureAccessThenPlay, which checks access or loads a resume bookmark in async
 * tasks, then startPlayback, which either casts through FlingManager while the fling controls are
 * shown or starts the local player. Outcomes come back as EventBus events, FlingManager callbacks
 * and streamCallback, and end in handlePlayerStatus or handlePlayerError. currentPlayConfig and
 * playAllowed are the state that later events, unlock dialogs and onResume replay from.
 */
package tv.fenlebex.video;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingControlsView;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.bookmarks.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.DevicePlayback;
import tv.fenlebex.library.managers.device.api.DeviceState;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.PlayerErrorEvent;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.events.impl.PurchaseRestrictedEvent;
import tv.fenlebex.library.managers.events.impl.Severity;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerPlayCommandException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewLayout;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.dialogs2.ParentalLockDialog;
import tv.fenlebex.purchase.PurchaseCallback;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.MoviePlayConfig;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.PlaybackChangeChecker;
import tv.fenlebex.video.playback.RecordingPlayConfig;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fenlebex.video.playback.TrailerPlayConfig;
import tv.mult.fasternet.mobile.R;

/**
 * This class represents the video player.
 */

@SuppressWarnings({"unused", "deprecation"})
public class VideoFragment extends Fragment implements DeviceListener, EventListener {

    private static final String TAG = VideoFragment.class.getSimpleName();

    // The checker is static, so every VideoFragment instance shares it. applyPlayConfig hands it
    // the previous and the new config on each play call.
    private static PlaybackChangeChecker playHelper = new PlaybackChangeChecker();

    /**
     * This is the video player view(s).
     */
    private PlayerViewLayout mediaPlayer;
    
    /**
     * This is the video player placeholder.
     */
    private RelativeLayout videoPlaceholder;

    /**
     * This represents the loading spinner.
     */
    private ProgressBar loadingSpinner;
    
    /**
     * Background for the video spinner
     */
    private View loadingSpinnerBackground;

    /**
     * This is LiveInfo specific background image
     */
    private ImageView liveInfoBackgroundImage;

    /**
     * Error layout view
     */
    private View errorDisplay;

    /**
     * Click holder for unlock action.
     */
    private View streamUnlockHolder;

    /**
     * Icon for unlock action.
     */
    private View streamUnlockIcon;

    /**
     * Text for unlock action.
     */
    private ThemmedTextView streamUnlockIconText;

    /**
     * Current play config.
     */
    private PlayConfig currentPlayConfig;

    /**
     * This is a fragment representing the info that is shown over the video.
     */
    private VideoOverlayFragment videoInfoFragment;

    /**
     * This represents the fling controls.
     */
    private FlingControlsView flingControls;

    /**
     * Reference to the main activity.
     */
    private MainActivity mainActivity;

    /**
     * The spinner view style (or no spinner at all).
     */
    private int spinnerStyle;
    
    /**
     * The events that this fragment is listening to.
    */
    private final EventType[] observedEvents = new EventType[] {
        EventType.BARRED_PROGRAM_SHOWN,
        EventType.PLAYER_STATUS_CHANGED, 
        EventType.PLAYER_ERROR, 
        EventType.PARENTAL_PROGRAM_SHOWN,
        EventType.PARENTAL_LOCKED,
        EventType.PARENTAL_UNLOCKED,
        EventType.PURCHASE_RESTRICTED_PROGRAM_SHOWN
    };

    /**
     * Whether playback may be started.
     */
    private boolean playAllowed = true;

    /**
     * see {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned root view to container
        // itself. Attaching it here as well would add the same view a second time.
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        // The child manager holds the overlay fragments that changeVideoInfoFragment swaps into
        // R.id.video_info_overlay_fragment, so they are tied to this fragment rather than to the
        // activity.
        final FragmentManager manager = getChildFragmentManager();
        
        videoPlaceholder = (RelativeLayout) rootView.findViewById(R.id.video_placeholder);
        // Keeps the video area itself out of focus navigation, so key focus lands on the overlay
        // and unlock controls around it.
        videoPlaceholder.setFocusable(false);
        loadingSpinnerBackground = rootView.findViewById(R.id.video_loading_spinner_background);
        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.loading_spinner);
        liveInfoBackgroundImage = (ImageView) rootView.findViewById(R.id.live_info_background_image);
        errorDisplay = rootView.findViewById(R.id.video_error_display);
        streamUnlockHolder = rootView.findViewById(R.id.stream_unlock_holder);
        streamUnlockIcon = rootView.findViewById(R.id.stream_unlock_icon);

        // RoundRectShape takes eight outer radii, one x,y pair per corner, so each corner of the
        // unlock button background gets a 10 pixel radius. The inset and inner radii are null, so
        // the shape is filled solid in the theme colour "color-player".
        ShapeDrawable bgDraw = new ShapeDrawable(new RoundRectShape(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }, null, null));
        bgDraw.getPaint().setColor(ThemeHelper.resolveColor("color-player"));
        ThemeHelper.applyBackgroundDrawable(streamUnlockHolder, bgDraw);
        streamUnlockIconText = (ThemmedTextView) rootView.findViewById(R.id.stream_unlock_icon_text);
        // The player layout belongs to the MediaPlayerManager singleton and outlives this
        // fragment, so its view can still sit in the placeholder of an earlier view hierarchy.
        // Android throws IllegalStateException when a view that already has a parent is added
        // again, which is why removeFromParent runs before addView.
        mediaPlayer = MediaPlayerManager.getInstance().getPlayerLayout();
        removeFromParent(mediaPlayer.getView());
        
        // Clearing first puts the main player view first among the placeholder's children. The
        // secondary players added after it are drawn on top of it, in the order they are added.
        videoPlaceholder.removeAllViews();
        videoPlaceholder.addView(mediaPlayer.getView());

        List<PlayerView> secondaryPlayers = MediaPlayerManager.getInstance().getSecondaryPlayers();
        if (!secondaryPlayers.isEmpty()) {
            for(int i = 0; i < secondaryPlayers.size(); i++){
                // Null entries in the secondary player list are skipped. Each non-null player is
                // detached from any earlier parent for the same reason as the main view, then gets
                // the pixel size of the font_size_m dimension as its text size.
                if(secondaryPlayers.get(i) != null){
                    removeFromParent((secondaryPlayers.get(i)).asView());
                    videoPlaceholder.addView((secondaryPlayers.get(i)).asView());
                    (secondaryPlayers.get(i)).setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_m));
                }
            }
        }

        // Starts with the live overlay. updateVideoInfo later swaps it for the overlay type that
        // matches each play config.
        videoInfoFragment = new LiveInfoOverlayFragment();
        
        // Fling controls are wired only on devices that are not restricted. On restricted devices
        // flingControls stays null, so isPlayerShown returns false, handleRemoteKey returns false
        // and startPlayback always takes the local player branch.
        if (!DeviceHelper.isRestricted()) {
            flingControls = (FlingControlsView) rootView.findViewById(R.id.flingControlsView);
            // mainActivity is already set here, because onAttach runs before onCreateView in the
            // fragment lifecycle.
            flingControls.setMainActivity(mainActivity);
            videoInfoFragment.setFlingControls(flingControls);
        }
        // changeVideoInfoFragment executes its transaction at once, so the following hide can
        // target a fragment that is already added. The overlay starts hidden until showInfo or the
        // overlay itself shows it.
        changeVideoInfoFragment(videoInfoFragment);
        manager.beginTransaction().hide(videoInfoFragment).commit();

        ThemeHelper.applyTheme(rootView.findViewById(R.id.failed_to_play_text), 
                ThemeConfig.create()
                    .setTextColor("color-text"));

        // If the resource lookup throws, spinnerStyle keeps its default of 0, which is the style
        // that shows both the spinner and its background.
        try {            
            int spinnerStyleResID = DeviceHelper.isRestricted() ? 
                    R.integer.video_loading_spinner_stb 
                    : R.integer.video_loading_spinner_mobile;
                    
            spinnerStyle = getResources().getInteger(spinnerStyleResID);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return rootView;
    }

    /**
     * This is an utility method that removes a view from its parent, if any.
     * @param view the view to remove
     */
    private void removeFromParent(View view) {
        // The first null check only logs. The view is removed only when the parent is a
        // ViewManager, which every ViewGroup is; a parent of any other kind leaves the view
        // attached.
        ViewParent parent = view.getParent();
        if (parent != null) {
            Logger.debug(TAG, "ViewParent is not null!");
        }
        if (parent != null
                && parent instanceof ViewManager) {

            Logger.debug(TAG, "ViewParent is ViewManager!");
            ((ViewManager) parent).removeView(view);
        }
    }

    /**
     * This is a method that exposes whether the info view is currently visible.
     * @return true if it's visible, else false
     */
    public boolean isInfoVisible() {
        // Returns false while no overlay exists, as after play dropped it for a background play
        // started while the dashboard was open.
        if (videoInfoFragment != null) {
            return videoInfoFragment.isVisible();
        } else {
            return false;
        }
    }

    /**
     * This is a method for showing the channel list panel, if we're dealing
     * with live TV
     * @param type the type of the channel list to show
     */
    public void openChannelList(final ChannelListPanel.ChannelSource type) {
        // Only the live overlay can show a channel list, so the request is ignored while any
        // overlay that is not a LiveInfoOverlayFragment is active, or when there is none.
        if (videoInfoFragment != null &&
                videoInfoFragment instanceof LiveInfoOverlayFragment) {
            
            ((LiveInfoOverlayFragment) videoInfoFragment).showChannelDelayed(type);
        }
    }
    
    /**
     * This is a utility method for showing the info view.
     */
    public void showInfo() {
        // The overlay is null after a background play started while the dashboard was shown. For
        // channels, updateVideoInfo builds the overlay asynchronously, so it may still be null
        // below. In that case the channel callback calls onPlaybackCompleted, because force is true.
        if (videoInfoFragment == null) {
            updateVideoInfo(currentPlayConfig, true);
        }

        // getActivity is null once the fragment is detached. The show transaction is skipped then,
        // and the overlay is not told that playback completed.
        if(videoInfoFragment != null && getActivity() != null) {
            try {
                FragmentManager frag = getChildFragmentManager();
                frag.beginTransaction().show(videoInfoFragment).commit();
                // Showing the overlay and calling onPlaybackCompleted together lets the overlay
                // present its full state at once, as when a forced updateVideoInfo finishes.
                videoInfoFragment.onPlaybackCompleted();
            } catch (Exception e) {
                // A fragment commit after the activity has saved its state throws
                // IllegalStateException. The catch logs that case instead of letting it crash the
                // key or touch handler that called showInfo.
                Logger.error(TAG,e.toString());
            }
        }
    }

    /**
     * This is an utility method for hiding the info view.
     */
    public void hideInfo() {
        // Unlike showInfo, hiding needs no activity check; a failing commit is logged the same
        // way.
        if (videoInfoFragment != null) {
            try {
                FragmentManager frag = getChildFragmentManager();
                frag.beginTransaction().hide(videoInfoFragment).commit();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Hide all player related views (error view and stream)
     */
    public void hidePlayerViews() {
        // INVISIBLE keeps the layout space of the video and error views, unlike GONE. Unlike
        // stopPlayback, this leaves the overlay and the fling controls as they are.
        videoPlaceholder.setVisibility(View.INVISIBLE);
        errorDisplay.setVisibility(View.INVISIBLE);
        setSpinnerVisible(false);
    }

    /**
     * see {@link Fragment#onAttach(Context)}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Every later call to mainActivity relies on this cast. A host of any other type fails
            // fast with a message naming that host.
            mainActivity = (MainActivity) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
        // The same observedEvents array is passed to unregister in onDetach, so the subscriptions
        // taken here and released there always match.
        EventBus.getInstance().register(this, true, observedEvents);
        // The FlingManager listener is what delivers onPlaybackChanged and onStateChanged for the
        // cast device.
        FlingManager.getInstance().addListener(this);
    }

    /**
     * see {@link Fragment#onDetach()}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference after detach is why handlePlayerStatus checks mainActivity for
        // null before calling it.
        mainActivity = null;
        EventBus.getInstance().unregister(this, observedEvents);
        FlingManager.getInstance().removeListener(this);
    }

    /**
     * see {@link Fragment#onResume()}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Resumes the shared player paused in onPause. mediaPlayer is null only if no view was
        // created.
        if (mediaPlayer != null) {
            mediaPlayer.resume();
        }

        // Replays the last config through play, so coming back to the screen repeats the whole
        // access check and playback start rather than only unpausing the player.
        reapplyPlayConfig();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void reapplyPlayConfig() {
        // Nothing is replayed before the first play or setPlayConfig call.
        if (currentPlayConfig == null) {
            return;
        }
        play(currentPlayConfig);
    }

    @Override
    public void onDestroyView() {
        // Clearing the placeholder detaches the shared player views, so the next onCreateView,
        // here or in another host, can add them again without a parent conflict.
        super.onDestroyView();

        if(videoPlaceholder != null){
            videoPlaceholder.removeAllViews();
        }
    }

    /**
     * This is a helper method for changing the fragment for showing video info
     * @param fragment the new fragment to use
     */
    private void changeVideoInfoFragment(VideoOverlayFragment fragment) {
        // Replace removes whatever overlay was in the container before adding the new one. The
        // caller unregisters the old overlay's listeners beforehand.
        Logger.info(TAG, "changeVideoInfoFragment " + fragment.getClass().getSimpleName());
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction trans = childFragmentManager.beginTransaction();
        trans.replace(R.id.video_info_overlay_fragment, fragment);
        trans.commit();
        // Runs the commit at once instead of later, so the new overlay is attached before callers
        // go on with setFlingControls or onVideoChanged on it.
        childFragmentManager.executePendingTransactions();
        // The field is updated last, so callers reading videoInfoFragment right after this call
        // get the new overlay.
        videoInfoFragment = fragment;
    }

    /**
     * This is a method for refreshing the auto hide of the video info.
     */
    public void refreshVideoInfo() {
        if (videoInfoFragment != null) {
            videoInfoFragment.refreshAutoHide();
        }
    }

    /**
     * This is a method for controlling the visibility of the loading spinner.
     * @param visible true if the spinner should be visible, else false
     */
    private void setSpinnerVisible(boolean visible) {
        // spinnerStyle 0 shows both spinner and background, 1 shows only the background, 2 shows
        // neither. A visible of false hides both in styles 0 and 1. Any other value changes
        // nothing.
        switch(spinnerStyle) {
            case 0:
                loadingSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
                loadingSpinnerBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
            break;
            case 1:
                loadingSpinner.setVisibility(View.GONE);
                loadingSpinnerBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
            break;
            case 2:
                loadingSpinner.setVisibility(View.GONE);
                loadingSpinnerBackground.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * This is an utility method that handles player status changes
     * @param event the information about the player status change
     */
    private void handlePlayerStatus(PlayerStatusChangedEvent event) {
        switch(event.getStatus()) {
            // PLAY marks a start in progress: the video area and the loading spinner appear and
            // any previous error text is hidden.
            case PLAY:
                videoPlaceholder.setVisibility(View.VISIBLE);
                setSpinnerVisible(true);
                errorDisplay.setVisibility(View.GONE);
            break;
            case PLAYING:
                // PLAYING tells the activity first, then hides the spinner, since the first frames
                // are out.
                if (mainActivity != null) {
                    mainActivity.onVideoPlaying();
                }
                videoPlaceholder.setVisibility(View.VISIBLE);
                setSpinnerVisible(false);
                errorDisplay.setVisibility(View.GONE);
            break;
            case STOPPED:
                if (mainActivity != null) {
                    // Once playback stops, the activity may let the screen turn off again.
                    mainActivity.allowScreenOff();
                }
                setSpinnerVisible(false);
                // On devices that are not restricted the video and error views are always hidden
                // on stop. On restricted devices they stay visible when the
                // local.SHOW_VIDEO_IN_BACKGROUND setting is true.
                if (!DeviceHelper.isRestricted() ||
                    !ConfigurationManager.getInstance().get("local.SHOW_VIDEO_IN_BACKGROUND",Boolean.class)) {
                    videoPlaceholder.setVisibility(View.INVISIBLE);
                    errorDisplay.setVisibility(View.INVISIBLE);
                }
                // A stop caused by parental control is turned into a
                // ContentParentalyLockedException, so handlePlayerError shows the parental lock
                // text together with the unlock option of type 1.
                if (event.getStopReason() != null &&
                        event.getStopReason() == PlayerStatusChangedEvent.Cause.PARENTAL_CONTROL) {
                    handlePlayerError(new ContentParentalyLockedException("Playout was stopped since parental control is under affect"));
                }
            break;
        }
    }

    /**
     * This is a helper method to handle player error
     * @param t the error that was thrown by the player
     */
    private void handlePlayerError(Throwable t) {
        // Any unlock button from an earlier error is hidden and its listener cleared first. Only
        // the purchasable and parental branches below show it again, with a listener fitting the
        // new error.
        hideUnlockOption();
        if (t != null) {
            if (t instanceof ContentNotPurchasedException) {
                // The exception carries the purchase status, content id and content type that the
                // branches below use to query packages or open the purchase dialog.
                final ContentNotPurchasedException p = (ContentNotPurchasedException) t;
                Logger.debug(TAG, "handlePlayerError " + p);
                
                switch (p.getStatus()) {
                    case UNAVAILABLE_BUT_VISIBLE:
                    case UNAVAILABLE: {
                        
                        // The package lookup is async, while the error display is made visible at
                        // the end of this method right away. The text therefore changes only when
                        // the list arrives; until then it shows whatever it showed before.
                        AsyncLibraryTask<List<SubscriptionPackage>> task = new AsyncLibraryTask<List<SubscriptionPackage>>(
                            new AsyncWork<List<SubscriptionPackage>>() {
                                @Override
                                public List<SubscriptionPackage> run() throws Exception {
                                    return SubscriptionManagerImpl.getInstance().getProductsForMedia(p.getContentId(), p.getContentType(), true);
                                }
                            }, 
                            new ResponseCallback<List<SubscriptionPackage>>() {
                                @Override
                                public void onSuccess(List<SubscriptionPackage> result) {
                                    showSubscriptionList(result);
                                }
                                
                                private void showSubscriptionList(List<SubscriptionPackage> packages) {
                                    // An empty list shows the unavailable message. A null list
                                    // matches neither branch and leaves the text unchanged.
                                    if (packages != null && packages.size() == 0) { 
                                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                            ThemeConfig.create()
                                                .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_UNAVAILABLE));
                                    } else if (packages != null) {
                                        // The package titles are sorted by natural string order
                                        // and joined with newlines. For example, titles Sport and
                                        // Movies give "Movies\nSport", which then replaces
                                        // %SUBSCRIPTION_LIST% in the localized template.
                                        List<String> packagesNames = new ArrayList<String>();
                                        for (SubscriptionPackage pack : packages) {
                                            packagesNames.add(pack.getTitle());
                                        }
                                        Collections.sort(packagesNames, new Comparator<String>() {
                                            public int compare(String o1, String o2) {
                                                return o1.compareTo(o2);
                                            }
                                        });
                                        
                                        String template = LocalizationManager.getInstance().get(
                                            MessageKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_LONG, 
                                            String.class);
                                        ((ThemmedTextView)errorDisplay.findViewById(R.id.failed_to_play_text)).setText(
                                            template.replace("%SUBSCRIPTION_LIST%", StringUtils.join(packagesNames, "\n")));
                                    }
                                }
                            });
                        
                        task.execute();
                        
                        break;
                    }
                    case PURCHASABLE: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_PURCHASABLE));
                        
                        // The purchase message is shown either way, but the unlock option is
                        // offered only while ContentOptionsProvider reports that it is available.
                        if (ContentOptionsProvider.getInstance().isAvailable()) {
                            showUnlockOption(0, p.getContentId(), p.getContentType());
                        }
                        break;
                    }
                    default: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_UNKNOWN));
                    }
                }

            } else if (t instanceof ContentParentalyLockedException) {
                Logger.debug(TAG, "handlePlayerError " + t);
                // A parental lock is the one error whose unlock option is offered unconditionally,
                // as type 1, which opens ParentalLockDialog.
                ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                        ThemeConfig.create()
                            .setText(MessageKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE));
                showUnlockOption(1, null, null);
            } else if (t instanceof ProgramBarredException) {
                Logger.debug(TAG, "handlePlayerError " + t);
                // Barred programs and playback on a mobile network only get a message; neither has
                // an unlock action.
                ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                        ThemeConfig.create()
                            .setText(MessageKey.BEETV_PROGRAM_BARRED_NOTIFICATION_TEXT));
            } else if (t instanceof PlayoutOnMobileNetworkException) {
                Logger.debug(TAG, "handlePlayerError " + t);
                ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                        ThemeConfig.create()
                            .setText(MessageKey.BEETV_USER_NOTIFICATION_VIDEO_PLAYOUT_ENABLED_ON_WIFI_ONLY));
            } else if (t instanceof PlayerPlayCommandException) {
                final PlayerPlayCommandException e = (PlayerPlayCommandException) t;
                Logger.debug(TAG, "handlePlayerError " + t);

                // Each failure cause of a play command maps to its own localized message; causes
                // not listed fall through to the general error text.
                switch (e.getFailureCause()) {
                    case NO_VALID_MEDIARESOURCES: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_NO_VALID_MEDIARESOURCES));
                        break;
                    }
                    case NO_AVAILABLE_MEDIARESOURCES_LEFT: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_NO_AVAILABLE_MEDIARESOURCES_LEFT));
                        break;
                    }
                    case CANNOT_FETCH_MEDIARESOURCES: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_CANNOT_FETCH_MEDIARESOURCES));
                        break;
                    }
                    case CANNOT_FETCH_TIMESHIFT_INFO: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_CANNOT_FETCH_TIMESHIFT_INFO));
                        break;
                    }
                    case DVB_SIGNAL_SCRAMBLED: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_DVB_SIGNAL_SCRAMBLED));
                        break;
                    }
                    case DVB_CAS_ERROR: {
                        // The CAS error shows the exception's own message directly, not a
                        // localized message key.
                        TextView errText = (TextView) errorDisplay.findViewById(R.id.failed_to_play_text);
                            errText.setText(e.getMessage());
                        break;
                    }
                    case DVB_NO_SIGNAL: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_DVB_NO_SIGNAL));
                        break;
                    }
                    default: {
                        ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                                ThemeConfig.create()
                                    .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR));
                    }
                }
            } else {
                // Any throwable of a type not matched above gets the general error text.
                Logger.debug(TAG, "handlePlayerError received uknown Exception");
                ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                        ThemeConfig.create()
                            .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR));
            }
        } else {
            // A null throwable gets the same general text.
            Logger.debug(TAG, "handlePlayerError received without an Exception");
            ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), 
                    ThemeConfig.create()
                        .setText(MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR));
        }
        // Every path ends here. The audio background image is hidden so the error text is not
        // covered, and the error display is shown.
        liveInfoBackgroundImage.setVisibility(View.GONE);
        errorDisplay.setVisibility(View.VISIBLE);
    }

    // The unlock shortcut is checked before the overlay gets the key, so it takes the key whenever
    // the overlay is visible, the unlock button is shown and RemoteKeyHandler maps the key to
    // 2033.
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Handle key events that affect the whole dashboard here,
        // and then pass the rest to the current dashboard element.

        if (isInfoVisible() &&
            RemoteKeyHandler.handleKey(keyCode) == 2033 &&
            streamUnlockHolder.getVisibility() == View.VISIBLE)
        {
            // callOnClick runs the listener that showUnlockOption set. On restricted devices the
            // button is not focusable, so this key is how it gets activated.
            streamUnlockHolder.callOnClick();
            return true;
        }

        if (videoInfoFragment != null) {
            // All other keys go to the current overlay; without an overlay the key is left
            // unhandled.
            return videoInfoFragment.handleKeyEvent(keyCode, event);
        }
        
        return false;
    }

    /**
     * This is a method that intercepts remote control (volume and back) events.
     * @param event the event to be handled
     * @return true if handled, else false
     */
    public boolean handleRemoteKey(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        
        // The keys are taken only while the fling controls are on screen, so volume and back keep
        // their usual behaviour for local playback.
        if (DeviceHelper.isRestricted() || flingControls == null || !flingControls.isShown()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Both the down and the up event of a volume key are consumed, but the volume
                // changes only on ACTION_DOWN, so one press moves it by exactly one step.
                if (action == KeyEvent.ACTION_DOWN) {
                    flingControls.changeVolume(1);
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (action == KeyEvent.ACTION_DOWN) {
                    flingControls.changeVolume(-1);
                }
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
                // Back is offered to the fling controls only on ACTION_DOWN, and their answer
                // decides whether the key counts as handled. The matching up event returns false.
                if (action == KeyEvent.ACTION_DOWN) {
                    return flingControls.onBackPressed();
                }
                break;
        }
        return false;
    }

    /**
     * This method receives a new play config video wants to change to
     * @param playConfig play config to asses current state of playback
     */
    public void play(PlayConfig playConfig) {
        Logger.info(TAG, "play " + playConfig);

        // Runs before currentPlayConfig is overwritten, so the checker sees the previous config
        // alongside the new one.
        applyPlayConfig(currentPlayConfig, playConfig);
        hideUnlockOption();
        // The new config is stored before the overlay and access logic run, so events, unlock
        // callbacks and onResume that arrive meanwhile act on this config.
        currentPlayConfig = playConfig;

        // While the dashboard is displayed, a background play leaves the
        // current video info fragment as it is.
        if (mainActivity.isMenuOpen() && (playConfig.getType() != null
                                && playConfig.getType() == PlayConfig.PlayMode.STB_BACKGROUND)) {
            // A background play while the dashboard is open releases the overlay instead of
            // swapping it. The null overlay makes showInfo rebuild it later through
            // updateVideoInfo.
            Logger.info(TAG, "dashboard displayed, cannot do the change now!");
            if (videoInfoFragment != null) {
                videoInfoFragment.unregisterListeners();
            }
            videoInfoFragment = null;
        } else {
            Logger.info(TAG, "dashboard not displayed or we want to play in front (not in background)");

            // In other modes we are allowed to change the fragment
            updateVideoInfo(playConfig, false);
        }

        setSpinnerVisible(true);
        liveInfoBackgroundImage.setVisibility(View.GONE);
        errorDisplay.setVisibility(View.INVISIBLE);
        // A new play request undoes any earlier disablePlayback before access is checked.
        playAllowed = true;
        ensureAccessThenPlay(playConfig);
    }

    private void applyPlayConfig(final PlayConfig oldConfig, final PlayConfig newConfig) {
        // The checker runs as async work. A failure is only logged and success does nothing, so
        // play goes on either way without waiting for it.
        new AsyncLibraryTask<>(
            new AsyncWork<Object>() {
                @Override
                public Object run() throws Exception {
                    playHelper.isPlaybackChangeRequired(oldConfig, newConfig);
                    return null;
                }
            },
            new ResponseCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    return;
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.error(TAG, error);
                }
            }
        ).execute();
    }

    /**
     * Error handler for parental lock error.
     */
    private void onParentalLockError(Throwable error) {
        // The four error handlers below all forward to handlePlayerError. streamCallback and the
        // event callbacks choose among them by exception type.
        handlePlayerError(error);
    }

    /**
     * Error handler for mobile operator error.
     */
    private void onMobileNetworkError(Throwable error) {
        handlePlayerError(error);
    }

    /**
     * Error handler for barred error.
     */
    private void onBarredError(Throwable error) {
        handlePlayerError(error);
    }

    /**
     * Error handler for purchase error.
     */
    private void onPurchaseError(Throwable error) {
        handlePlayerError(error);
    }

    /**
     * Hide stream unlock option.
     */
    private void hideUnlockOption() {
        // Clearing the listener as well as hiding the button keeps a hidden holder from firing an
        // old action through callOnClick.
        streamUnlockHolder.setVisibility(View.GONE);
        streamUnlockHolder.setOnClickListener(null);
    }

    /**
     * Show stream unlock option and set listener.
     * @param unlockType unlock type to show: 0 to purchase the content, 1 for parental lock
     */
    private void showUnlockOption(int unlockType, final String contentId, final ContentType contentType) {
        // unlockType 0 offers a purchase for contentId and contentType, 1 offers a parental unlock
        // and ignores both ids. Restricted devices show the green remote shortcut icon for either
        // type; other devices show a purchase or lock icon.
        switch (unlockType) {
            case 0:
                if (DeviceHelper.isRestricted()) {
                    ThemeHelper.applyTheme(streamUnlockIcon, 
                            ThemeConfig.create()
                                .setBackgroundRes(R.drawable.remote_shortcut_green));
                } else {
                    ThemeHelper.applyTheme(streamUnlockIcon, 
                            ThemeConfig.create()
                                .setBackgroundRes(R.drawable.icon_purchase));
                }
                ThemeHelper.applyTheme(streamUnlockIconText, 
                        ThemeConfig.create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_xxl)
                            .setText(MessageKey.BEETV_CONTENT_OPTION_PURCHASE));

                // The purchase click listener is set only while ContentOptionsProvider is
                // available; otherwise the holder is cleared through hideUnlockOption.
                if (ContentOptionsProvider.getInstance().isAvailable()) {
                    streamUnlockHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PurchaseCallback callback = new PurchaseCallback() {
                                @Override
                                public void onComplete() {
                                    // currentPlayConfig is read when the purchase completes, not
                                    // when the button was set up, so a completed purchase replays
                                    // whatever config is current at that moment.
                                    play(currentPlayConfig);
                                }
                            };

                            // Only channel and program content open a purchase dialog. Any other
                            // content type makes the click do nothing.
                            switch (contentType) {
                                case CHANNEL:
                                    PurchaseDialogLauncher.showChannelPurchase(contentId, callback, getActivity());
                                    break;
                                case PROGRAM:
                                    PurchaseDialogLauncher.showProgramPurchase(contentId, callback, getActivity());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    streamUnlockHolder.setVisibility(View.VISIBLE);
                    streamUnlockHolder.setClickable(true);
                    // Focus is allowed only on devices that are not restricted. Restricted devices
                    // reach the button through handleKeyEvent instead.
                    streamUnlockHolder.setFocusable(!DeviceHelper.isRestricted());
                    streamUnlockHolder.setFocusableInTouchMode(!DeviceHelper.isRestricted());
                } else {
                    hideUnlockOption();
                }
                
                break;
            case 1:
                if (DeviceHelper.isRestricted()) {
                    ThemeHelper.applyTheme(streamUnlockIcon, 
                            ThemeConfig.create()
                                .setBackgroundRes(R.drawable.remote_shortcut_green));
                } else {
                    ThemeHelper.applyTheme(streamUnlockIcon, 
                            ThemeConfig.create()
                                .setBackgroundRes(R.drawable.content_locked_icon_enabled));
                }
                ThemeHelper.applyTheme(streamUnlockIconText, 
                        ThemeConfig.create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_xxl)
                            .setText(MessageKey.BEETV_PARENTAL_UNLOCK_OPTION));
                
                streamUnlockHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is started from the current activity. Cancelling leaves the
                        // error display and the unlock option as they are.
                        ParentalLockDialog.showDialog(new ParentalLockDialog.Listener() {
                            @Override
                            public void onUnlocked() {
                                // The error is hidden before replaying, so the lock message does
                                // not stay on screen while the stream starts.
                                errorDisplay.setVisibility(View.INVISIBLE);
                                play(currentPlayConfig);
                            }
                            
                            @Override
                            public void onCancelled() {
                                return;
                            }
                        }, getActivity());
                    }
                });

                streamUnlockHolder.setClickable(true);
                streamUnlockHolder.setFocusable(!DeviceHelper.isRestricted());
                streamUnlockHolder.setFocusableInTouchMode(!DeviceHelper.isRestricted());
                break;
        }
        // Shown after the switch, so type 1, which does not set visibility inside its case, is
        // made visible here.
        streamUnlockHolder.setVisibility(View.VISIBLE);
    }

    /**
     * This is a method wrapper for updating the video info view with the
     * specified play config.
     * @param playConfig the playback configuration to use
     * @param force whether the new info view must be shown
     */
    private synchronized void updateVideoInfo(final PlayConfig playConfig, final boolean force) {
    
        // Without a config there is nothing to choose an overlay for; showInfo relies on this when
        // it is called before any play.
        if (playConfig == null) {
            Logger.error(TAG,"cannot change video info since there is no play config !");
            return;
        }
        
        if (videoInfoFragment != null) {
            // The current overlay is told it is shown before a possible swap.
            videoInfoFragment.onOverlayShown();
        }
        
        // Any mode other than background play hides the dashboard so the video and overlay come to
        // the front.
        if (playConfig.getType() != PlayConfig.PlayMode.STB_BACKGROUND) {
            mainActivity.hideDashboard();
        }

        // The video area is made visible unless the content is cast through the fling controls.
        if (videoPlaceholder.getVisibility() != View.VISIBLE && !isPlayerShown()) {
            videoPlaceholder.setVisibility(View.VISIBLE);
        }

        // For channels the overlay type depends on the channel's media type, which needs the
        // Channel object, so the choice is made in the async callback. A null channel does
        // nothing, and a failed lookup is ignored.
        if (playConfig.getContentType() == ContentType.CHANNEL) {
    
            new AsyncLibraryTask<Channel>(
                new AsyncWork<Channel>() {
                    @Override
                    public Channel run() throws Exception {
                        return ContentManager.getInstance().getChannel(
                            playConfig.getContentId());
                    }
                }, 
                new ResponseCallback<Channel>() {
                    @Override
                    public void onSuccess(Channel result) {
                        handleChannel(result);
                    }
                    
                    private void handleChannel(final Channel channel) {
                        
                        if (channel != null) {    
                        
                            if (channel.getMediaType() == ChannelMediaType.MOSAIC) {
                    
                                // Mosaic channels need a MosaicInfoOverlay. The overlay is
                                // replaced unless the current one is a MosaicInfoOverlay that is
                                // not also a LiveInfoOverlayFragment.
                                if (!(videoInfoFragment instanceof MosaicInfoOverlay) ||
                                        videoInfoFragment instanceof LiveInfoOverlayFragment) {
                    
                                    if (videoInfoFragment != null) {
                                        videoInfoFragment.unregisterListeners();
                                    }
                                    
                                    MosaicInfoOverlay mosaic = new MosaicInfoOverlay();
                                    changeVideoInfoFragment(mosaic);
                                    if (!DeviceHelper.isRestricted() && videoInfoFragment != null) {
                                        videoInfoFragment.setFlingControls(flingControls);
                                    }
                                }
                    
                            } else {
                    
                                // Other channels need the live overlay. It is replaced when the
                                // current one is a mosaic overlay, is not a
                                // LiveInfoOverlayFragment, or is null.
                                if (videoInfoFragment instanceof MosaicInfoOverlay ||
                                        !(videoInfoFragment instanceof LiveInfoOverlayFragment)) {
                    
                                    if (videoInfoFragment != null) {
                                        videoInfoFragment.unregisterListeners();
                                    }
                                    
                                    LiveInfoOverlayFragment info = new LiveInfoOverlayFragment();
                                    changeVideoInfoFragment(info);
                                    // A fresh overlay gets the fling controls on devices that are
                                    // not restricted, just as the first overlay got them in
                                    // onCreateView.
                                    if (!DeviceHelper.isRestricted() && videoInfoFragment != null) {
                                        videoInfoFragment.setFlingControls(flingControls);
                                    }
                                }
                            }
        
                            if (videoInfoFragment != null) {
                                videoInfoFragment.onVideoChanged(playConfig);
                                if (force) {
                                    // force is true only when called from showInfo. That case also
                                    // runs onPlaybackCompleted here, because showInfo had no
                                    // overlay to call it on.
                                    videoInfoFragment.onPlaybackCompleted();
                                }
                                if (channel.getMediaType().equals(ChannelMediaType.AUDIO)) {
                                    // audio channels show the channel's background image after a delay
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setSpinnerVisible(false);
                                            channel.loadBackgroundImage(liveInfoBackgroundImage, new ImageCallback() {
                                                @Override
                                                public void onImageLoaded(BitmapDrawable image,
                                                                          ImageView loadedView) {
    
                                                    loadedView.setVisibility(View.VISIBLE);
                                                    loadedView.setImageDrawable(image);
                                                }
                                            });
                                        }
                                    }, 2500 /*ms*/);
                                }
        
                            } else {
                                // Without an overlay the config is only stored.
                                currentPlayConfig = playConfig;
                            }
        
                        }
                    }
        
                    @Override
                    public void onFailure(Throwable error) {}
                }
            ).execute();
        } else {
            // Movies and trailers share MovieInfoOverlay, and the overlay stays when one already
            // exists, so switching between a movie and its trailer keeps the same fragment.
            if (playConfig.getContentType() == ContentType.MOVIE) {
                if (!(videoInfoFragment instanceof MovieInfoOverlay)) {
                    if (videoInfoFragment != null) {
                        videoInfoFragment.unregisterListeners();
                    }
                    MovieInfoOverlay movieOverlay = new MovieInfoOverlay();
                    changeVideoInfoFragment(movieOverlay);
                    if (!DeviceHelper.isRestricted() && videoInfoFragment != null) {
                        videoInfoFragment.setFlingControls(flingControls);
                    }
                }
            } else if (playConfig.getContentType() == ContentType.MOVIE_TRAILER) {
                if (!(videoInfoFragment instanceof MovieInfoOverlay)) {
                    if (videoInfoFragment != null) {
                        videoInfoFragment.unregisterListeners();
                    }
                    MovieInfoOverlay movieOverlay = new MovieInfoOverlay();
                    changeVideoInfoFragment(movieOverlay);
                    if (!DeviceHelper.isRestricted() && videoInfoFragment != null) {
                        videoInfoFragment.setFlingControls(flingControls);
                    }
                }
            } else if (playConfig.getContentType() == ContentType.PROGRAM) {
                // A program such as a timeshifted one uses the live overlay, like a channel.
                if (!(videoInfoFragment instanceof LiveInfoOverlayFragment)) {
                    if (videoInfoFragment != null) {
                        videoInfoFragment.unregisterListeners();
                    }
                    LiveInfoOverlayFragment info = new LiveInfoOverlayFragment();
                    changeVideoInfoFragment(info);
                    if (!DeviceHelper.isRestricted() && videoInfoFragment != null) {
                        videoInfoFragment.setFlingControls(flingControls);
                    }
                }
            } else if (playConfig.getContentType() == ContentType.RECORDING) {
                // Content types that match none of these branches keep whatever overlay is
                // current.
                if (!(videoInfoFragment instanceof RecordingInfoOverlay)) {
                    if (videoInfoFragment != null) {
                        videoInfoFragment.unregisterListeners();
                    }
                    changeVideoInfoFragment(new RecordingInfoOverlay());
                    if (!DeviceHelper.isRestricted() && videoInfoFragment != null) {
                        videoInfoFragment.setFlingControls(flingControls);
                    }
                }
            }
            if (videoInfoFragment != null) {
                // The chosen overlay, new or kept, is told about the new config.
                videoInfoFragment.onVideoChanged(playConfig);
            } else {
                currentPlayConfig = playConfig;
            }
        }
    }

    public void disablePlayback() {
        // Stops future starts. startPlayback returns early, and streamCallback stops the player if
        // a start that was already running succeeds. The next play sets the flag back to true.
        playAllowed = false;
    }

    /**
     * see {@link EventListener#onEvent(EventType, Event)}
     */
    @Override
    public void onEvent(EventType type, Event event) {
        // Events are told apart by type, and the event is cast to the class that belongs to that
        // type.
        if (type == EventType.PLAYER_STATUS_CHANGED) {
            handlePlayerStatus((PlayerStatusChangedEvent) event);
        } else if (type == EventType.PLAYER_ERROR) {
            PlayerErrorEvent e = (PlayerErrorEvent) event;
            handlePlayerError(e.getError());
        } else if (type == EventType.PARENTAL_LOCKED) {
            // Only a hard parental lock with content playing triggers a check; other severity
            // levels are ignored.
            Severity severity = (Severity) event;
            if (severity.getLevel() == Severity.SeverityLevel.HARD 
                    && currentPlayConfig != null) {
                
                AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                    new AsyncWork<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            // currentPlayConfig is read when the work runs, so the check applies
                            // to whatever config is current then. checkParentalLock reports a lock
                            // by throwing, which is why the handling sits in onFailure.
                            ContentOptionsProvider.getInstance().checkParentalLock(currentPlayConfig.getContentId(), currentPlayConfig.getContentType());
                            return true;
                        }
                        
                    }, 
                    new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // Only a parental lock error is shown. Other failures of the check are
                            // dropped, and success does nothing because the content may keep
                            // playing.
                            if (error instanceof ContentParentalyLockedException) {
                                onParentalLockError(error);
                            }
                        }
                        
                        private void handleResult(Boolean result) {
                            // Do nothing
                        }
                    });
                task.execute();
            }
        } else if (type == EventType.PARENTAL_UNLOCKED) {
            // After an unlock the current content is checked again. If it is still locked, the
            // lock error is shown again.
            AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        ContentOptionsProvider.getInstance().checkParentalLock(currentPlayConfig.getContentId(), currentPlayConfig.getContentType());
                        return true;
                    }
                    
                }, 
                new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleResult(result);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (error instanceof ContentParentalyLockedException) {
                            onParentalLockError(error);
                        }
                    }
                    
                    private void handleResult(Boolean result) {
                        // Do nothing
                    }
                });
            task.execute();
        } else if (type == EventType.PARENTAL_PROGRAM_SHOWN) {
            // When a program under parental control comes on air, the same check decides whether
            // to show the lock error over it.
            if (currentPlayConfig != null) {
                AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                    new AsyncWork<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            ContentOptionsProvider.getInstance().checkParentalLock(currentPlayConfig.getContentId(), currentPlayConfig.getContentType());
                            return true;
                        }
                        
                    }, 
                    new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (error instanceof ContentParentalyLockedException) {
                                onParentalLockError(error);
                            }
                        }
                        
                        private void handleResult(Boolean result) {
                            // Do nothing
                        }
                    });
                task.execute();
            }
        } else if (type == EventType.BARRED_PROGRAM_SHOWN) {
            if (currentPlayConfig != null) {
                AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                    new AsyncWork<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            // Barred programs use checkProgramBarred and report the result the
                            // same way, by throwing ProgramBarredException.
                            ContentOptionsProvider.getInstance().checkProgramBarred(currentPlayConfig.getContentId(), currentPlayConfig.getContentType());
                            return true;
                        }
                        
                    }, 
                    new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleResult(result);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (error instanceof ProgramBarredException) {
                                onBarredError(error);
                            }
                        }
                        
                        private void handleResult(Boolean result) {
                            // Do nothing
                        }
                    });
                task.execute();
            }
        } else if (type == EventType.PURCHASE_RESTRICTED_PROGRAM_SHOWN) {
            // No check is needed for this event: its status, content id and content type become a
            // ContentNotPurchasedException. The id is converted with String.valueOf to fit that
            // exception's string id, and handlePlayerError shows the purchase message.
            PurchaseRestrictedEvent purchaseShown = (PurchaseRestrictedEvent) event;
            ContentNotPurchasedException exception = 
                    new ContentNotPurchasedException(purchaseShown.getStatus(), String.valueOf(purchaseShown.getContentId()), purchaseShown.getContentType(),"ContentNotPurchasedException");
            onPurchaseError(exception);
        }
    }

    /**
     * This is a helper method that decides whether the user may actually 
     * playback content, and calls adequate methods depending on the playback state.
     * @param config the play config to play
     */
    private void ensureAccessThenPlay(final PlayConfig config) {
        // Each config type is checked differently before startPlayback, and types not listed start
        // right away. A failed check never calls startPlayback.
        if (config instanceof ChannelPlayConfig) {
            final ChannelPlayConfig channelConfig = (ChannelPlayConfig) config;
    
            AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        // Channel access is checked against the channel id and its category; the
                        // check signals a denial by throwing instead of returning.
                        ContentManager.getInstance().checkChannelAccess(channelConfig.getContentId(), channelConfig.getCategoryId());
                        return true;
                    }
                }, 
                new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleResult(result);
                    }
                    
                    private void handleResult(Boolean successful) {
                        if (successful) {
                            startPlayback(config);
                        }
                    }
                });
            task.execute();
        } else if (config instanceof TimeshiftedProgramPlayConfig) {
            AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        // Checks whether the timeshifted program can be found
                        final boolean isRecAvailable = RecordingManager.getInstance()
                                .getTimeshiftRecording(config.getContentId()) != null;
                        return isRecAvailable;
                    }
                }, 
                new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        handleResult(result);
                    }
                    
                    private void handleResult(Boolean successful) {
                        if (successful) {
                            startPlayback(config);
                        }
                    }
                });
            task.execute();
        } else if (config instanceof MoviePlayConfig ||
                config instanceof RecordingPlayConfig ||
                config instanceof TrailerPlayConfig) {
    
            AsyncLibraryTask<Pair<Boolean, Bookmark>> task = new AsyncLibraryTask<Pair<Boolean, Bookmark>>(
                new AsyncWork<Pair<Boolean, Bookmark>>() {
                    @Override
                    public Pair<Boolean, Bookmark> run() throws Exception {
                        final String contentId = config.getContentId();

                        final boolean isTrailer = config instanceof TrailerPlayConfig;
                        // Recordings are looked up in RecordingManager, movies and trailers in
                        // ContentQueryManager. Content not found returns null, and handlePair then
                        // returns without playing.
                        boolean contentExists = ((config instanceof RecordingPlayConfig) 
                                ? RecordingManager.getInstance().getRecording(contentId) != null 
                                : ContentQueryManager.getInstance().getMediaById(contentId) != null);

                        if (contentExists) {
                            // do not resume trailer
                            if (isTrailer) {
                                return new Pair<Boolean, Bookmark>(true, null);
                            }
                            // An explicit jump time wins over a bookmark. Without one, the
                            // SYSTEM-type bookmark that CollectionUtils.find returns for this
                            // content gives the resume point. For example, a bookmark with offset
                            // 600 makes playback start at 600.
                            Bookmark bookmark = (config.getJumpToTime() != null) 
                                    ? null
                                    : CollectionUtils.find(
                                        BookmarkManagerImpl.getInstance().getBookmarksForContent(config.getContentId(), config.getContentType()),
                                        new Predicate<Bookmark>() {
                                            @Override
                                            public boolean test(Bookmark bookmark) {
                                                return bookmark.getType() == BookmarkType.SYSTEM;
                                            }
                                        });
                            return new Pair<Boolean, Bookmark>(true, bookmark);
                        }

                        return null;
                    }
                }, 
                new ResponseCallback<Pair<Boolean, Bookmark>>() {
                    @Override
                    public void onSuccess(Pair<Boolean, Bookmark> result) {
                        handlePair(result);
                    }
                    
                    private void handlePair(Pair<Boolean, Bookmark> pair) {
                        // Requires a non-null pair whose first value is true; a null pair means
                        // the content was not found.
                        if (pair == null || !(pair.first != null && pair.first)) {
                            return;
                        }
                        if (pair.second != null) {
                            // The bookmark offset is written into the config, so
                            // MediaPlayerManager gets it as the jump time in startPlayback.
                            config.setJumpToTime(pair.second.getOffset());
                        } else if (config.getJumpToTime() != null) {
                            config.setJumpToTime(config.getJumpToTime());
                        }
                        startPlayback(config);
                    }
                });
            task.execute();
    
        } else {
            // Any other config type needs no check and starts at once.
            startPlayback(config);
        }
    }

    /**
     * This is a helper method for starting a playback with the specified
     * playback config.
     * @param config the desired playback configuration
     */
    private void startPlayback(final PlayConfig config) {
        // The config is stored even when playback is disabled, so a later replay or unlock uses
        // this config.
        currentPlayConfig = config;

        if (!playAllowed) {
            return;
        }

        Logger.debug(TAG, "Trying to play content " + config);
        // While the fling controls are shown, content is cast instead of played locally, so the
        // local spinner is hidden.
        if (isPlayerShown()) {
            setSpinnerVisible(false);
            // Nothing is cast when the content id equals the id that FlingManager reports as the
            // current device id.
            if (config.getContentId().equals(
                FlingManager.getInstance().getCurrentDeviceId())) {
                return;
            }
            // Only channel configs carry a category id; it is passed to FlingManager.play and is
            // null for other content.
            final Long channelCategory = (config instanceof ChannelPlayConfig) 
                    ? ((ChannelPlayConfig)config).getCategoryId() 
                    : null;
            
            AsyncLibraryTask<String> task = new AsyncLibraryTask<String>( 
                new AsyncWork<String>() {
                    @Override
                    public String run() throws Exception {
                        // Each refusal type becomes a localized message. A null return means
                        // playback is allowed. Exceptions of other types are not caught here.
                        try {
                            ContentOptionsProvider.getInstance().checkPlaybackAllowed(config.getContentId(), config.getContentType());
                        } catch (ContentNotPurchasedException e) {
                            return LocalizationManager.getInstance().get(
                                    MessageKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_PURCHASABLE, 
                                    String.class);
                        } catch (ProgramBarredException e) {
                            return LocalizationManager.getInstance().get(
                                    MessageKey.BEETV_PROGRAM_BARRED_NOTIFICATION_TEXT, 
                                    String.class);
                        } catch (ContentParentalyLockedException e) {
                            return LocalizationManager.getInstance().get(
                                    MessageKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE, 
                                    String.class);
                        } catch (PlayoutOnMobileNetworkException e) {
                            return LocalizationManager.getInstance().get(
                                    MessageKey.BEETV_USER_NOTIFICATION_VIDEO_PLAYOUT_ENABLED_ON_WIFI_ONLY, 
                                    String.class);
                        }
                        
                        return null;
                    }
                },
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handleError(result);
                    }
                    
                    private void handleError(String error) {
                        // Allowed content is sent to the cast device. A refusal is shown as a
                        // short Toast, since the local error display does not apply to cast
                        // playback.
                        if (error == null) {
                            FlingManager.getInstance().play(config.getContentId(), config.getContentType(),
                                null, channelCategory);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            task.execute();
        } else {
        
            AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        // Local playback starts at the config's jump time, which
                        // ensureAccessThenPlay may have set from a bookmark. The result goes to
                        // streamCallback.
                        MediaPlayerManager.getInstance().startPlayback(config.getContentType(),
                            config.getContentId(), config.getJumpToTime());
                        return true;
                    }
                }, 
                streamCallback);
            task.execute();
        }
    }

    /**
     * This is a callback for the stream play request.
     */
    private final ResponseCallback<Boolean> streamCallback = new ResponseCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
            handleStreamResult(result);
        }
    
        private void handleStreamResult(Boolean successful) {
            // If disablePlayback was called while the start was running, the player that just
            // started is stopped again.
            if (!playAllowed) {
                MediaPlayerManager.getInstance().stop();
                return;
            }

            Logger.debug(TAG, "VIDEO: Fetched stream with success = "
                    + successful);
        }
    
        @Override
        public void onFailure(Throwable error) {
            // Errors are sorted by type into the named handlers. Each of them, like the final
            // branch, ends in handlePlayerError.
            if (error instanceof ContentNotPurchasedException) {
                onPurchaseError(error);
            } else if (error instanceof ContentParentalyLockedException) {
                onParentalLockError(error);
            } else if (error instanceof ProgramBarredException) {
                onBarredError(error);
            } else if (error instanceof PlayoutOnMobileNetworkException) {
                onMobileNetworkError(error);
            } else {
                handlePlayerError(error);
            }
        }
    };

    
    /**
     * This is a method that hides the player views and shows the overlay.
     */
    public void stopPlayback() {
        // Unlike hidePlayerViews, this also resets the fling controls and brings the overlay back.
        videoPlaceholder.setVisibility(View.INVISIBLE);
        errorDisplay.setVisibility(View.INVISIBLE);
        setSpinnerVisible(false);
        if (flingControls != null) {
            flingControls.reset();
        }
        // The overlay is shown in MANUAL mode only when it is fully hidden, so an overlay already
        // visible keeps its current mode.
        if (videoInfoFragment != null &&
                videoInfoFragment.overlayState == VideoOverlayFragment.OverlayState.NOT_VISIBLE)
        {
            videoInfoFragment.showOverlay(VideoOverlayFragment.VisibilityMode.MANUAL);
        }
    }

    /**
     * This is a method that exposes whether the fling controls are shown.
     * @return true if the fling controls are shown
     */
    public boolean isPlayerShown() {
        // isShown is true only while the controls and all their ancestors are visible. This one
        // value decides between cast and local playback in startPlayback and updateVideoInfo.
        if (flingControls != null) {
            return flingControls.isShown();
        } else {
            return false;
        }
    }

    /**
     * This is a utility method that sets the play config and updates the video info.
     * @param playConfig the play config to use
     */
    public void setPlayConfig(PlayConfig playConfig) {
        // Stores the config and updates the overlay without checking access or starting playback.
        currentPlayConfig = playConfig;
        updateVideoInfo(playConfig, false);
    }

    // fling stuff
    @Override
    public void onPlaybackChanged(final DevicePlayback playback) {
        // Progress updates apply only while the fling controls are shown and the device reports a
        // position above zero.
        if (flingControls != null && flingControls.isShown() && playback.getPosition() > 0) {
            if (playback.getMediaItem() != ContentType.CHANNEL &&
                    playback.getMediaItem() != ContentType.PROGRAM) {
                
                // Content that is neither channel nor program uses the device's own duration,
                // converted from milliseconds to seconds. For example, 5,400,000 ms gives 5400,
                // which is passed as both current and length next to the position.
                final long length = TimeUnit.MILLISECONDS.toSeconds(playback.getDuration());
                updateProgress(playback.getPosition(), length, length,
                    playback.getTitle(), null);
            } else {
                
                // Channels and programs have no useful device duration, so the EPG program is
                // fetched using the playback title. A channel asks for the program on air now, a
                // program for the program itself.
                if (playback.getMediaItem() == ContentType.CHANNEL) {
                    
                    AsyncLibraryTask<Program> task = new AsyncLibraryTask<Program>(
                        new AsyncWork<Program>() {
                            @Override
                            public Program run() throws Exception {
                                return ContentCategory.getInstance().getCurrentProgram(playback.getTitle());
                            }
                        },
                        new ResponseCallback<Program>() {
                            @Override
                            public void onSuccess(Program result) {
                                handleProgram(result);
                            }
                            
                            private void handleProgram(Program program) {
                                updateProgressFromEpg(program, playback);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Logger.error(TAG, error);
                            }
                        });
    
                    task.execute();
    
                } else {
                    
                    AsyncLibraryTask<Program> task = new AsyncLibraryTask<Program>(
                        new AsyncWork<Program>() {
                            @Override
                            public Program run() throws Exception {
                                return ContentCategory.getInstance().getProgram(playback.getTitle());
                            }
                        },
                        new ResponseCallback<Program>() {
                            @Override
                            public void onSuccess(Program result) {
                                handleProgram(result);
                            }
                            
                            private void handleProgram(Program program) {
                                updateProgressFromEpg(program, playback);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Logger.error(TAG, error);
                            }
                        });
    
                    task.execute();
                    
                }
            }
        }
    }

    /**
     * This is a helper method used to update the progress from EPG data
     * @param event the EPG data
     * @param playback playback details from the current device
     */
    private void updateProgressFromEpg(Program event, DevicePlayback playback) {
        if (event != null) {
            // Times come from the EPG in milliseconds. For a program 3,600,000 ms long, lengthSec
            // becomes 3600.
            final long start = event.getStartTime();
            final long length = event.getEndTime()
                - start;
            long progress = playback.getPosition();

            final long current;
            // Finished programs that are not channels count as fully available: current equals
            // length. Channels and programs on air use the time elapsed since start, so a program
            // started 1,200,000 ms ago gives currentSec 1200.
            if (playback.getMediaItem() !=
                    ContentType.CHANNEL && 
                    !event.isOnNow()) {
                current = length;
            } else {
                current = System.currentTimeMillis() - start;
            }


            long currentSec = TimeUnit.MILLISECONDS.toSeconds(current);
            long lengthSec = TimeUnit.MILLISECONDS.toSeconds(length);

            // The position is clamped to what is available so far. With currentSec 1200 a reported
            // position of 1500 becomes 1200.
            if (currentSec < progress) {
                progress = currentSec;
            }

            // A channel always shows progress at the live edge, as (1200, 1200, 3600) in the
            // example. A program on air shows (clamped position, elapsed, length). A finished
            // program shows (clamped position, length, length), for example a position of 4000
            // gives (3600, 3600, 3600).
            if (playback.getMediaItem() == ContentType.CHANNEL) {
                updateProgress(currentSec, currentSec, lengthSec,
                    playback.getTitle(), event.getTitle());
            } else {
                if (event.isOnNow()) {
                    updateProgress(progress, currentSec, lengthSec,
                        playback.getTitle(), event.getTitle());
                } else {
                    updateProgress(progress, lengthSec, lengthSec,
                        playback.getTitle(), event.getTitle());
                }
            }
        }
    }

    /**
     * This is a utility method wrapper that updates the overlay progress view.
     * @param progress the current progress in seconds in current date timeline
     * @param current the current time in seconds
     * @param length the playtime in seconds
     * @param id the content id
     * @param label additional content label
     */
    private void updateProgress(final Long progress, final Long current, final Long length,
                                final String id, final String label) {
        // Without an overlay the progress is dropped.
        if (videoInfoFragment != null) {
            videoInfoFragment.updateProgress(progress, current, length, id, label);
        }
    }

    /**
     * This is a callback called when the state of the fling device has changed.
     */
    @Override
    public void onStateChanged(DeviceState state) {
        Logger.debug(TAG, "Device state: " + state);
        // Every device state acts on the overlay, so nothing is done while there is none.
        if (videoInfoFragment == null) {
            return;
        }
        switch (state) {
            // Connection states that are not paused or playing leave the overlay untouched.
            case CONNECTING:
            case CONNECTED:
            case CONNECTED_IDLE: {
                break;
            }
            case DISCONNECTED: {
                // new Handler() binds to the Looper of the calling thread. Posting runs
                // hideOverlay after the current callback returns rather than inside the listener
                // call.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        videoInfoFragment.hideOverlay();
                    }
                });
                break;
            }
            // A paused cast device keeps the overlay up; playing lets it hide again.
            case PAUSED: {
                // PERMANENT keeps the overlay up while the cast device is paused.
                videoInfoFragment.applyVisibilityMode(VideoOverlayFragment.VisibilityMode.PERMANENT);
                break;
            }
            case PLAYING: videoInfoFragment.applyVisibilityMode(VideoOverlayFragment.VisibilityMode.AUTO);
            // Remaining states post a check that brings a fully hidden overlay back in MANUAL
            // mode.
            default: {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoInfoFragment.overlayState ==
                                VideoOverlayFragment.OverlayState.NOT_VISIBLE)
                        {
                            videoInfoFragment.showOverlay(VideoOverlayFragment.VisibilityMode.MANUAL);
                        }
                    }
                });
                break;
            }
        }
    }

    public boolean dispatchTouch(MotionEvent event) {
        // Touches are passed to the error display and its children, such as the unlock button; the
        // return value tells the caller whether they were handled.
        return errorDisplay.dispatchTouchEvent(event);
    }

    public boolean isUnlockHolderShown() {
        // The null check covers calls made before onCreateView has found the holder.
        return  streamUnlockHolder != null
                && streamUnlockHolder.getVisibility() == View.VISIBLE;
    }
    
}
