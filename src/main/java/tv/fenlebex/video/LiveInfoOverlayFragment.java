/*
 * Drives the info bar shown over live and catch-up TV playback. It shows the channel name, number
 * and HD badge, the displayed program with its progress, and the play, record and reminder icons,
 * and it turns remote keys, clicks and touch gestures into zapping, program browsing, seeking,
 * recording and timeshift resume. onCreateView wires the views and registers for bus events, and
 * onVideoChanged loads channel and program data through AsyncLibraryTask jobs whose callbacks feed
 * the ProgramProgressController held in infoBarHolder. Two program references coexist:
 * currentProgram is the one playing, while infoBarHolder.getCurrentProgram() is the one being
 * browsed, and many branches compare their ids to choose between controlling playback and starting
 * another program. Channel switches from zapping are debounced through a 500 ms handler.
 */
package tv.fenlebex.video;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnDismissListener;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.details.ChannelExpiration;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.LayoutDirectionEvent;
import tv.fenlebex.library.managers.events.impl.Severity;
import tv.fenlebex.library.managers.events.impl.PlayerStateChangedEvent;
import tv.fenlebex.library.managers.events.impl.RecordingEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.error.ApiError;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.helpers.ShareIntents;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.keys.KeyTranslator;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.drawables.TopBarBackground;
import tv.fenlebex.video.layouts.ChannelNumberSelectionLayout;
import tv.fenlebex.video.layouts.ProgramProgressController;
import tv.fenlebex.video.layouts.ProgramProgressController.AnimateDirection;
import tv.fenlebex.video.layouts.VideoSeekBarLayout;
import tv.fenlebex.video.layouts.infobarbuttons.ChannelInfoBarRecordIconLayout;
import tv.fenlebex.video.layouts.infobarbuttons.ChannelInfoBarReminderIconLayout;
import tv.fenlebex.video.notifications.CustomReminderNotificationLayout;
import tv.fenlebex.video.notifications.NotificationsContainerLayout;
import tv.fenlebex.video.notifications.ResumeTimeshiftLayout;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fenlebex.video.gestures.SwipeHandler;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.mult.fasternet.mobile.R;

public class LiveInfoOverlayFragment extends VideoOverlayFragment {

    private static final String TAG = "LiveInfoOverlayFragment";
    private View upArrow, nextArrow, previousArrow;
    private TextView channelNameView;
    private View channelHdImage;
    private RelativeLayout liveInfoParentLayout;
    private View focusView;
    /**
     * Channel list panel. Whether it is visible decides focus, the overlay mode in showOverlay and
     * how up/down keys behave, so it must exist before showOverlay or handleKeyEvent run; it is
     * built in onCreateView.
     */
    private ChannelListPanel channelInfoList;
    /**
     * Static reference to the most recently inflated root view, read by the static geometry
     * methods below. It is assigned only in onCreateView, so those methods return 0 until a view
     * has been created at least once.
     */
    private static View currentView;

    /**
     * Holds the pending delayed channel switch. requestChannelChange removes every callback and
     * message on it before posting, so at most one switch is ever pending.
     */
    private Handler channelChangeHandler = new Handler();
    /**
     * Carries hideRunnable, posted for 5 s after a pause in onPlayPressed and removed before each
     * auto-hide reschedule so a stale stop of the hide timer can't fire later.
     */
    private Handler timeshiftHandler = new Handler();

    /**
     * Bus events this fragment reacts to in onEvent; the same array is used to register in
     * onCreateView and to unregister in onDestroyView, so adding an event here covers both.
     */
    private static final EventType[] OVERLAY_EVENTS = new EventType[]{
            EventType.MEDIA_PLAYER_STATE_CHANGED,
            EventType.REMINDER_ADDED,
            EventType.REMINDER_REMOVED,
            EventType.RECORDING_STOPPED,
            EventType.LAYOUT_DIRECTION_CHANGED
    };

    /**
     * Optional tap handler consulted by onScreenTap. It is not assigned in this class, and while
     * it stays null any tap on a visible overlay hides the overlay.
     */
    protected SwipeHandler touchHandler;

    /**
     * Shared callbacks for loading the next and previous channel. They are built in onCreateView
     * rather than here because their slide direction depends on DeviceHelper.isRestricted().
     */
    private ChannelLoadCallback upChannelCallback;
    private ChannelLoadCallback downChannelCallback;

    /**
     * Controller for the program title, description, time labels and seek bar. It tracks the
     * program being browsed, which can differ from currentProgram after left/right navigation.
     */
    protected ProgramProgressController infoBarHolder;

    private FullScreenProgressOverlay progressOverlay;

    private ChannelInfoBarRecordIconLayout recordIcon;

    private ChannelInfoBarReminderIconLayout reminderIcon;
    private NotificationsContainerLayout notificationsContainer;
    /**
     * When the custom reminder popup closes, the overlay drops back to MANUAL visibility with a
     * fresh auto-hide timer, and focus returns to the overlay's focus view so remote keys reach
     * this fragment again.
     */
    private final CustomReminderNotificationLayout.OnCloseListener reminderListener =
            new CustomReminderNotificationLayout.OnCloseListener() {
        @Override
        public void onClose() {
            visibilityMode = VisibilityMode.MANUAL;
            scheduleAutoHide();
            focusView.requestFocus();
        }
    };

    /**
     * Last non-null channel passed to updateChannelInfo. Zapping, the back key, the share intent
     * and clearing timeshift history all read it, so those paths need a channel to have loaded
     * first.
     */
    private Channel currentChannel;

    /**
     * Program believed to be playing. It is compared by id with the browsed program in
     * infoBarHolder to decide between controlling playback of the current stream and starting a
     * different program.
     */
    private Program currentProgram;

    private ResumeTimeshiftLayout timeshiftLayout;

    /**
     * Current-program lookup started after the last zap. A newer zap cancels it so that a slow
     * reply for an earlier channel can't overwrite the program shown for the newer one.
     */
    private AsyncLibraryTask<?> currentTask = null;

    private ChannelNumberSelectionLayout channelNumberSelection;

    /**
     * Latest state from MEDIA_PLAYER_STATE_CHANGED. The stop key uses it to tell timeshifted
     * playback of a program that is on now from plain live playback.
     */
    private PlaybackState playbackState = PlaybackState.INIT;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Channel info listener.
     */
    private ChannelListPanel.ChannelListListener channelInfoListener = new ChannelListPanel.ChannelListListener() {
        // Playing a channel from the list goes straight to the activity with NORMAL mode and no
        // start position, bypassing the zap debounce.
        @Override
        public void onChannelSelected(String channelId, Long categoryId) {
            activity.playChannelWithId(channelId, categoryId, null, PlayConfig.PlayMode.NORMAL);
        }

        @Override
        public void onProgramSelected(Program program, long startTime) {
            ContentActions.playContent(program, startTime, activity);
        }

        @Override
        public void onListHidden() {
            // If the list closes while the overlay is still on screen, focus returns to the
            // overlay and the automatic hide timer restarts; with the overlay already hidden
            // nothing is done.
            if (overlayState != OverlayState.NOT_VISIBLE) {
                focusView.requestFocus();
                showAuto();
            }
        }

        @Override
        public void onListShown() {
            Logger.debug(TAG, "onChannelInfoListOpened");
            // While the list is open the overlay is held in MANUAL state and its hide timer is
            // stopped, so the overlay can't vanish underneath the open list.
            overlayState = OverlayState.MANUAL;
            cancelAutoHide();
        }
    };

    /**
     * Callbacks for browsing to the next or previous program; each slides the info bar in its
     * fixed direction and refreshes the icons for the loaded program.
     */
    private ProgramLoadCallback animateRightCallback = new ProgramLoadCallback(AnimateDirection.ANIMATE_RIGHT);
    private ProgramLoadCallback animateLeftCallback = new ProgramLoadCallback(AnimateDirection.ANIMATE_LEFT);

    /**
     * Loads channel and program data only when the new config differs from currentVideo in content
     * type or content id; a second config for the same channel id leaves everything, including
     * currentVideo, unchanged.
     */
    @Override
    public void onVideoChanged(PlayConfig videoChange) {
        if (currentVideo == null
            || currentVideo.getContentType() != videoChange.getContentType()
            || !currentVideo.getContentId().equals(videoChange.getContentId())) {
            switch (videoChange.getContentType()) {
                case CHANNEL:
                    showOverlay(VisibilityMode.AUTO);
                    // The channel lookup runs in the background; the playback session id is
                    // captured into contentId here, and later passed to FlingManager.play when a
                    // program is started on the cast device.
                    new AsyncLibraryTask<Channel>(() -> {
                        contentId = ContentManager.getInstance().getPlaybackSession().getId();
                        return ContentManager.getInstance().getChannel(videoChange.getContentId());
                    }, new ResponseCallback<Channel>() {
                        @Override
                        public void onSuccess(Channel channel) {
                            setChannel(channel);
                        }
                    }).execute();
                    // Runs alongside the channel load, so the two callbacks may finish in either
                    // order. On failure the bar is cleared and updateCurrentProgram(null) disables
                    // the play and record icons.
                    new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getCurrentProgram(videoChange.getContentId()),
                            new ResponseCallback<Program>() {
                        @Override
                        public void onSuccess(Program program) {
                            currentProgram = program;
                            infoBarHolder.setProgram(program);
                            infoBarHolder.showProgram(program, AnimateDirection.ANIMATE_NONE);
                            updateCurrentProgram(program);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            currentProgram = null;
                            infoBarHolder.setProgram((Program) null);
                            infoBarHolder.showProgram(null, AnimateDirection.ANIMATE_NONE);
                            updateCurrentProgram(null);
                        }
                    }).execute();
                    // Timeshift resume is offered only when moving from one channel config to a
                    // different channel. currentVideo still holds the previous config here because
                    // it is replaced at the end of the method.
                    if (currentVideo != null && currentVideo instanceof ChannelPlayConfig) {
                        if (!currentVideo.getContentId().equals(videoChange.getContentId())) {
                            loadPlayerInfo();
                        }
                    }
                    break;

                case PROGRAM:
                    showOverlay(VisibilityMode.AUTO);
                    // For a program, the program is fetched first and its channel is then loaded
                    // from the program's channel id. showProgramForVideo gets the incoming config
                    // so the bar can reflect it.
                    new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getProgram(videoChange.getContentId()),
                            new ResponseCallback<Program>() {
                        @Override
                        public void onSuccess(final Program program) {
                            new AsyncLibraryTask<Channel>(() -> ContentManager.getInstance().getChannel(program.getChannelId()),
                                    new ResponseCallback<Channel>() {
                                        @Override
                                        public void onSuccess(Channel channel) {
                                            setChannel(channel);
                                        }
                                    }).execute();

                            currentProgram = program;
                            infoBarHolder.setProgram(currentProgram);
                            infoBarHolder.showProgramForVideo(currentProgram, AnimateDirection.ANIMATE_NONE, videoChange);
                            updateCurrentProgram(currentProgram);
                        }
                    }).execute();
                    break;

                default:
                    // Any other content type is rejected, so callers must pass only channel or
                    // program configs; the exception is thrown before currentVideo is updated.
                    throw new IllegalArgumentException(String.format("contentType should be %s or %s",
                            ContentType.CHANNEL, ContentType.PROGRAM));
            }
            // Stored only after the loads are started, so the comparison at the top and the
            // channel-to-channel check above both see the previous config.
            currentVideo = videoChange;
        }
    }

    @Override
    void onSeekResult(boolean success, long time) {

    }

    protected void applyTheme(View rootView) {

    }

    /**
     * Sharing needs a playing program; without one nothing happens. The program image is loaded
     * first so it can be attached, and a failed image load still shares, just without an image.
     */
    @Override
    void onShareRequested() {
        if (currentProgram == null) {
            return;
        }
        currentProgram.loadImage(null, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable) {
                // The image can arrive after the fragment has been detached, and getContext would
                // then have no context, so the share URI is built only while the fragment is
                // added.
                if (isAdded()) {
                    Uri imageUri = ShareImageUtils.getImageShareUri(drawable, getContext());
                    startShareIntent(imageUri);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                startShareIntent(null);
            }
        });
    }

    private void startShareIntent(Uri imageUri) {
        // When the share helper returns no intent, a localized no-program toast is shown instead
        // of the chooser.
        Intent intent = ShareIntents.createLiveShareIntent(currentProgram, currentChannel, imageUri);
        if (intent != null) {
            // Granting read permission lets the app picked in the chooser open the attached image
            // URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, null));
        } else {
            Toast.makeText(getContext(),
                    LocalizationManager.getInstance().translate(MessageKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showHelpScreen() {

        // Help runs only when the activity allows it; the overlay is pinned with PERMANENT
        // visibility so the views the hints point at stay on screen while their bounds are
        // measured.
        if (!activity.isHelpScreenEnabled()) {
            return;
        }
        showOverlay(VisibilityMode.PERMANENT);
        // Each bounds listener places hints at coordinates derived from the view's laid-out
        // bounds. For example a layout at left 100, top 50, width 400 and height 200 anchors all
        // its centred hints at (300, 150).
        HelpUtils.addBoundsListener(liveInfoParentLayout, (left, top, width, height) -> {
            int cx = left + width / 2;
            int cy = top + height / 2;
            HelpUtils.showHelp((MainActivity) getActivity(), 503,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 504,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 505,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 508,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 509,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 511,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 512,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 513,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            HelpUtils.showHelp((MainActivity) getActivity(), 514,
                    new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
        });
        // Hints on okImage sit at a quarter and at half of its width, vertically centred; a button
        // at left 0 with width 80 puts them at x 20 and x 40.
        HelpUtils.addBoundsListener(okImage, (left, top, width, height) -> {
            int cy = top + height / 2;
            HelpUtils.showHelp((MainActivity) getActivity(), 506,
                    new HelpTarget(left + width / 4, cy, true, HelpTarget.Alignment.RIGHT, HelpTarget.Side.TOP));
            HelpUtils.showHelp((MainActivity) getActivity(), 510,
                    new HelpTarget(left + width / 2, cy, true, HelpTarget.Alignment.RIGHT, HelpTarget.Side.TOP));
        });
        // width / 4 * 3 divides first in integer arithmetic, so a 10 pixel wide arrow gives 2 * 3
        // = 6, not 7.
        HelpUtils.addBoundsListener(upArrow, (left, top, width, height) -> {
            int cy = top + height / 2;
            HelpUtils.showHelp((MainActivity) getActivity(), 507,
                    new HelpTarget(left + width / 4 * 3, cy, true, HelpTarget.Alignment.LEFT, HelpTarget.Side.TOP));
            HelpUtils.showHelp((MainActivity) getActivity(), 515,
                    new HelpTarget(left + width / 2, cy, true, HelpTarget.Alignment.LEFT, HelpTarget.Side.TOP));
        });
        // Skipped when the fragment is detached because getResources needs an attached fragment.
        // Two hints sit one title-row height below the flipper's top, the rest at its centre.
        HelpUtils.addBoundsListener(channelInfoList.getViewFlipper(), (left, top, width, height) -> {
            if (isAdded()) {
                int cx = width / 2 + left;
                HelpUtils.showHelp((MainActivity) getActivity(), 500,
                        new HelpTarget(cx, getResources().getDimensionPixelSize(R.dimen.cil_listview_title_height) + top,
                                true, HelpTarget.Alignment.CENTER));
                HelpUtils.showHelp((MainActivity) getActivity(), 501,
                        new HelpTarget(left + width, getResources().getDimensionPixelSize(R.dimen.cil_listview_title_height) + top,
                                true, HelpTarget.Alignment.LEFT));
                int cy = top + height / 2;
                HelpUtils.showHelp((MainActivity) getActivity(), 502,
                        new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
                HelpUtils.showHelp((MainActivity) getActivity(), 516,
                        new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
                HelpUtils.showHelp((MainActivity) getActivity(), 517,
                        new HelpTarget(cx, cy, true, HelpTarget.Alignment.CENTER));
            }
        });
        ((MainActivity) getActivity()).setHelpDismissListener((OnDismissListener) () -> {
            showChannelList(ChannelListPanel.ChannelSource.CURRENT);
        });
        // Restricted and other devices register different sets of hint ids, each in the listed
        // order; every id registered here has a matching showHelp call above.
        if (DeviceHelper.isRestricted()) {
            List<Integer> keys = new ArrayList<>();
            keys.add(508);
            keys.add(509);
            keys.add(511);
            keys.add(512);
            keys.add(513);
            keys.add(510);
            keys.add(514);
            keys.add(515);
            keys.add(516);
            keys.add(517);
            ((MainActivity) getActivity()).registerHelpScreens(keys);
        } else {
            List<Integer> keys = new ArrayList<>();
            keys.add(503);
            keys.add(505);
            keys.add(506);
            keys.add(504);
            keys.add(507);
            keys.add(500);
            keys.add(501);
            keys.add(502);
            ((MainActivity) getActivity()).registerHelpScreens(keys);
        }
        ((MainActivity) getActivity()).setHelpCloseListener(() -> {
            visibilityMode = VisibilityMode.MANUAL;
            scheduleAutoHide();
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_live_info_overlay, container, false);
        // The parent's view setup runs before any field of this class is assigned from the
        // inflated view.
        super.initViews(view);

        // The first argument selects the direction: up zaps get ANIMATE_DOWN and down zaps
        // ANIMATE_UP; on restricted devices both use ANIMATE_NONE.
        upChannelCallback = new ChannelLoadCallback(true, DeviceHelper.isRestricted());
        downChannelCallback = new ChannelLoadCallback(false, DeviceHelper.isRestricted());

        liveInfoParentLayout = (RelativeLayout) view.findViewById(R.id.live_info_parent_layout);

        focusView = view.findViewById(R.id.info_overlay_focus_view);

        notificationsContainer = (NotificationsContainerLayout) view.findViewById(R.id.notifications_container);

        //Timeshift
        timeshiftLayout = (ResumeTimeshiftLayout) view.findViewById(R.id.resume_timeshift_layout);

        //Reminders
        reminderIcon = (ChannelInfoBarReminderIconLayout) view.findViewById(R.id.cib_reminder_enabled_holder);
        reminderIcon.setOnClickListener(this);

        progressOverlay = (FullScreenProgressOverlay) view.findViewById(R.id.full_screen_progress_overlay);

        ViewUtils.setStartAlignedTo(reminderIcon, R.id.cib_subtitles);
        //Notifications
        ViewUtils.setEndAligned(notificationsContainer);
        //Record
        recordIcon = (ChannelInfoBarRecordIconLayout) view.findViewById(R.id.cib_record);
        recordIcon.setOnClickListener(this);
        ViewUtils.setEndAlignedTo(playIcon, R.id.cib_record);
        ViewUtils.setEndAlignedTo(recordIcon, R.id.cib_bottom_bar);
        channelInfoList = new ChannelListPanel(channelInfoListener, activity, view);

        // One gesture controller serves the whole screen: the root view and the
        // program-description flipper use its general touch listener, the bottom bar its overlay
        // listener and the channel list its seek listener, all reporting to gestureCallbacks.
        final VodTouchController gestureController = new VodTouchController(gestureCallbacks, gestureGuard, getActivity());
        view.setOnTouchListener(gestureController.getTouchListener());

        final View bottomBar = view.findViewById(R.id.cib_bottom_bar);

        bottomBar.setOnTouchListener(gestureController.getOverlayTouchListener());
        channelInfoList.setTouchListener(gestureController.getSeekTouchListener());


        upArrow = view.findViewById(R.id.up_image);
        ViewUtils.setStartAligned(upArrow);

        //Left progress
        View leftProgressContainer = view.findViewById(R.id.time_container_left);
        ViewUtils.setStartAligned(leftProgressContainer);
        leftProgressContainer.setOnClickListener(this);

        //Right progress
        View rightProgressContainer = view.findViewById(R.id.time_container_right);
        ViewUtils.setEndAligned(rightProgressContainer);
        rightProgressContainer.setOnClickListener(this);

        View clockAndSearch = view.findViewById(R.id.cib_clock_and_search_container);
        ViewUtils.setEndAligned(clockAndSearch);

        View okExitContainer = view.findViewById(R.id.bottom_ok_exit_image_container);
        ViewUtils.setEndAligned(okExitContainer);

        previousArrow = view.findViewById(R.id.cib_previous_show_arrow);
        previousArrow.setOnClickListener(this);

        ThemmedTextView labelStart = (ThemmedTextView) view.findViewById(R.id.time_start);
        ThemmedTextView labelEnd = (ThemmedTextView) view.findViewById(R.id.time_end);

        labelStart.setOnClickListener(this);
        labelEnd.setOnClickListener(this);

        nextArrow = view.findViewById(R.id.cib_next_show_arrow);
        nextArrow.setOnClickListener(this);

        channelNameView = (TextView) view.findViewById(R.id.channel_name);
        channelHdImage = view.findViewById(R.id.channel_hd_capability_img);
        ViewFlipper programDescFlipper = (ViewFlipper) view.findViewById(R.id.name_view_flipper);
        programDescFlipper.setOnTouchListener(gestureController.getTouchListener());

        // Touching the resume offer resumes the stored timeshift position through
        // openTimeshiftHistory.
        timeshiftLayout.setOnTouchListener(timeshiftTouchListener);

        // The controller receives this fragment twice as callbacks, plus the time labels, flipper
        // and text views it fills with program data and progress.
        infoBarHolder = new ProgramProgressController(
                getActivity(),
                (VideoSeekBarLayout) view.findViewById(R.id.seek_bar_layout),
                this,
                this,
                labelStart,
                labelEnd,
                programDescFlipper,
                (TextView) view.findViewById(R.id.show_name1),
                (TextView) view.findViewById(R.id.show_name2),
                (TextView) view.findViewById(R.id.show_description),
                (TextView) view.findViewById(R.id.progress_time_upper),
                (TextView) view.findViewById(R.id.progress_time));

        channelNumberSelection = (ChannelNumberSelectionLayout) view.findViewById(R.id.channel_number_selection);
        channelNumberSelection.setChannelNumberSelectedListener(channelNumberListener);

        view.setOnSystemUiVisibilityChangeListener(this);


        setupIcons(view);
        focusView.requestFocus();
        applyTheme(view);

        // Registration lasts until onDestroyView, so events reach onEvent only while this fragment
        // has a view.
        EventBus.getInstance().register(this, OVERLAY_EVENTS);

        // Restricted devices start with the overlay hidden.
        if (DeviceHelper.isRestricted()) {
            hideOverlay();
        }

        // Reminders load once here and again on every reminder added or removed event.
        loadReminders();

        Rect currentRect = new Rect();
        view.findViewById(R.id.cib_bottom_bar_curve_container).getLocalVisibleRect(currentRect);
        // Saved for the static geometry methods, which read child views of this root.
        currentView = view;
        return view;
    }

    /**
     * Asks the media player in the background for the current channel's timeshift history. A null
     * history or any failure hides the resume offer; otherwise the offer is shown with that
     * history, which openTimeshiftHistory later reads back.
     */
    private void loadPlayerInfo() {
        new AsyncLibraryTask<TimeshiftHistory>(new AsyncWork<TimeshiftHistory>() {
            @Override
            public TimeshiftHistory run() throws Exception {
                return MediaPlayerManager.getInstance()
                        .getTimeshiftHistory(ContentManager.getInstance().getCurrentChannel().getId());
            }
        }, new ResponseCallback<TimeshiftHistory>() {

            @Override
            public void onSuccess(TimeshiftHistory history) {
                if (history == null) {
                    timeshiftLayout.hide();
                } else {
                    timeshiftLayout.show(history);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                Logger.error(TAG, ex);
                timeshiftLayout.hide();
            }
        }).execute();
    }

    /**
     * Returns the screen x of the cib_play view's visible edge in the last created view: the right
     * edge in RTL and the left edge otherwise, e.g. a rect from 40 to 120 gives 40 left-to-right
     * and 120 right-to-left. Returns 0 before any view exists.
     */
    public static int playFromStart() {
        if (currentView == null) {
            return 0;
        }
        Rect currentRect = new Rect();
        currentView.findViewById(R.id.cib_play).getGlobalVisibleRect(currentRect);
        if (DeviceHelper.isRtl()) {
            return currentRect.right;
        } else {
            return currentRect.left;
        }
    }

    /**
     * Returns the width in pixels of the last created root view, or 0 before any view exists.
     */
    public static int isFlingShown() {
        if (currentView == null) {
            return 0;
        }
        return currentView.getWidth();
    }

    /**
     * Returns the bottom y of cib_play's visible rect on screen in the last created view, or 0
     * before any view exists.
     */
    public static int hideSystemUi() {
        if (currentView == null) {
            return 0;
        }
        Rect currentRect = new Rect();
        currentView.findViewById(R.id.cib_play).getGlobalVisibleRect(currentRect);
        return currentRect.bottom;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in onCreateView with the same event array.
        EventBus.getInstance().unregister(this, OVERLAY_EVENTS);
    }

    /**
     * Tints an oval behind the up arrow with the theme's player colour, applies the arrow images,
     * gives the top bar a TopBarBackground and colours the channel name with the theme text
     * colour.
     */
    private void setupIcons(View rootView) {
        ShapeDrawable upBackground = new ShapeDrawable(new OvalShape());
        upBackground.getPaint().setColor(ThemeHelper.resolveColor("color-player"));
        ThemeHelper.applyTheme(upArrow, ThemeConfig.create().setImageRes(R.drawable.video_up_icon));
        ThemeHelper.applyBackgroundDrawable(upArrow, upBackground);
        ThemeHelper.applyTheme(previousArrow, ThemeConfig.create().setImageRes(R.drawable.cib_previous_show_arrow));
        ThemeHelper.applyTheme(nextArrow, ThemeConfig.create().setImageRes(R.drawable.cib_next_show_arrow));

        ThemeHelper.applyBackgroundDrawable(rootView.findViewById(R.id.cib_top_bar), new TopBarBackground(getActivity()));

        ThemeConfig arrowTheme = ThemeConfig.create()
                .setTextColor("color-text");

        ThemeHelper.applyTheme(channelNameView, arrowTheme);
    }

    @Override
    public void onBufferingChanged(boolean bufferingStarted) {
        // infoBarHolder is assigned only in onCreateView, hence the guard; while buffering the
        // seek thumb's label is hidden.
        if (infoBarHolder != null) {
            infoBarHolder.setThumbLabelHidden(bufferingStarted);
        }
    }

    /**
     * If the browsed program is the playing one, the seek stays in the current stream: on the cast
     * device while fling controls are shown, otherwise as an absolute local seek to position.
     */
    @Override
    public void onSeekTo(int position) {
        final Program displayed = infoBarHolder.getCurrentProgram();
        if (displayed.getProgramId().equals(currentProgram.getProgramId())) {
            new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    if (flingControls != null && flingControls.isShown()) {
                        FlingManager.getInstance().seekTo(position);
                    } else {
                        MediaPlayerManager.getInstance().seek(SeekMode.ABSOLUTE, position);
                    }
                    return true;
                }
            }, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    Logger.debug(TAG, "Player successfully jumped to time: " + success);
                }

                @Override
                public void onFailure(Throwable ex) {
                    Logger.debug(TAG, "Player failed to jump to time");
                }
            }).execute();
        } else {
            // Otherwise the browsed program becomes the bar's program and is started at position;
            // the background job's Boolean result tells the callback whether the local player must
            // start it.
            infoBarHolder.setProgram(displayed);
            new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    // Casting plays the program remotely; otherwise it is started locally
                    if (flingControls != null && flingControls.isShown()) {
                        FlingManager.getInstance().play(displayed.getProgramId(), tv.fenlebex.library.managers.media.api.model.ContentType.PROGRAM,
                                Long.valueOf(position), contentId);
                        return false;
                    }
                    return true;
                }
            }, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean playLocally) {
                    Logger.debug(TAG, "");
                    // Local playback starts on the UI thread through the activity, with position
                    // as the start offset.
                    if (playLocally) {
                        ((MainActivity) getActivity())
                                .playProgram(displayed.getProgramId(), Long.valueOf(position), PlayConfig.PlayMode.NORMAL);
                    }
                }

                @Override
                public void onFailure(Throwable ex) {
                    super.onFailure(ex);
                }
            }).execute();
        }
    }

    @Override
    public void onSeekProgressChanged(int progress) {
        if (infoBarHolder != null) {
            infoBarHolder.setSeekPosition(progress);
        }
    }

    /**
     * Sets the play and record icons for a program. A null program disables both. Otherwise two
     * independent lookups run: the play icon needs the channel to have a recording expiration and
     * the program to be in the timeshift window, and the record icon follows a fresh lookup of the
     * program's channel.
     */
    protected void updateCurrentProgram(Program current) {
        if (current == null) {
            playIcon.disable();
            recordIcon.disable();
            return;
        }
        new AsyncLibraryTask<>(() -> {
            return RecordingManager.getInstance().getChannelExpiration(current.getChannelId());
        }, new ResponseCallback<ChannelExpiration>() {
            @Override
            public void onSuccess(ChannelExpiration channelExpiration) {
                // A channel without an expiration offers no catch-up, so play is disabled without
                // asking about the timeshift window.
                if (channelExpiration != null) {
                    new AsyncLibraryTask<>(() -> {
                        return RecordingManager.getInstance().isInTimeshiftWindow(current.getProgramId());
                    }, new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isInTimeshiftWindow) {
                            if (isInTimeshiftWindow) {
                                // When nothing is playing or the browsed program differs from the
                                // playing one, a program on now or already started offers
                                // start-over and an upcoming one is disabled; any other program
                                // leaves the icon unchanged. When the browsed program is the
                                // playing one the icon shows live mode.
                                if (currentProgram == null || !currentProgram.getProgramId().equals(
                                        infoBarHolder.getCurrentProgram().getProgramId())) {
                                    if (current.isOnNow()) {
                                        playIcon.setStartOverMode();
                                    } else if (current.hasStarted()) {
                                        playIcon.setStartOverMode();
                                    } else if (current.isUpcoming()) {
                                        playIcon.disable();
                                    }
                                } else {
                                    playIcon.setLiveMode();
                                }
                            } else {
                                // Outside the timeshift window, or on a failure of either lookup,
                                // the play icon is disabled.
                                playIcon.disable();
                            }
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            playIcon.disable();
                        }
                    }).execute();
                } else {
                    playIcon.disable();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                playIcon.disable();
            }
        }).execute();

        new AsyncLibraryTask<Channel>(() -> ContentManager.getInstance().getChannel(current.getChannelId()),
                new ResponseCallback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                recordIcon.updateState(channel);
            }
        }).execute();
    }

    /**
     * When playback ends, a browsed program still on air switches to its channel live; otherwise
     * playback moves on to the program after currentProgram from its start.
     */
    @Override
    public void onPlaybackEnded() {
        if (infoBarHolder != null) {
            Program currentProgram = infoBarHolder.getCurrentProgram();
            if (currentProgram != null) {
                if (currentProgram.isOnNow()) {
                    playCurrentProgram();
                } else {
                    playProgramFromStart();
                }
            } else {
                Logger.debug(TAG, "Current displayed program is null.");
            }
        } else {
            Logger.error(TAG, "TvInfoBarHolder is null");
        }
    }

    /**
     * Plays the browsed program's channel live, so infoBarHolder must hold a program.
     */
    private void playCurrentProgram() {
        activity.playChannel(infoBarHolder.getCurrentProgram().getChannelId(), PlayConfig.PlayMode.NORMAL);
    }

    /**
     * Looks up the program after currentProgram, not after the browsed one, and plays it from
     * offset 0; nothing happens if the lookup fails.
     */
    private void playProgramFromStart() {
        new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getNextProgram(currentProgram.getProgramId()),
                                      new ResponseCallback<Program>() {
                                          @Override
                                          public void onSuccess(Program program) {
                                              ((MainActivity) getActivity())
                                                      .playProgram(program.getProgramId(), Long.valueOf(0), PlayConfig.PlayMode.NORMAL);
                                          }
                                      }).execute();
    }

    /**
     * Acts only once the bar shows a program with a channel id. The play icon follows every
     * action; on FINISHED the local SWITCH_TO_LIVE_AFTER_CUTV_ENDS setting picks going live on
     * that channel when true, and the next program from its start when false or unset.
     */
    @Override
    protected void onPlayerStateChanged(PlayerAction action) {
        if (playIcon != null && infoBarHolder != null && infoBarHolder.getCurrentProgram() != null
                && infoBarHolder.getCurrentProgram().getChannelId() != null) {
            playIcon.updateState(infoBarHolder.getCurrentProgram().getChannelId(), action);
            if (action == PlayerAction.FINISHED) {
                Boolean switchToLive = ConfigurationManager.getInstance()
                        .get("local.SWITCH_TO_LIVE_AFTER_CUTV_ENDS", Boolean.class);
                if (switchToLive != null && switchToLive) {
                    playCurrentProgram();
                } else {
                    playProgramFromStart();
                }
            }
        }
    }

    /**
     * Shows a browsed neighbour program with a fixed slide direction and refreshes the icons for
     * it. ProgramNotFoundException is only logged, leaving the current bar untouched; any other
     * failure clears the bar and disables the icons.
     */
    private class ProgramLoadCallback extends ResponseCallback<Program> {
        private AnimateDirection animateDirection;

        public ProgramLoadCallback(AnimateDirection animateDirection) {
            this.animateDirection = animateDirection;
        }

        @Override
        public void onSuccess(Program program) {
            infoBarHolder.showProgram(program, animateDirection);
            updateCurrentProgram(program);
        }

        @Override
        public void onFailure(Throwable ex) {
            if (ex instanceof ProgramNotFoundException) {
                Logger.debug(TAG, ex.getMessage());
            } else {
                infoBarHolder.setProgram((Program) null);
                infoBarHolder.showProgram(null, animateDirection);
                updateCurrentProgram(null);
            }
        }
    }

    /**
     * Handles the neighbour channel returned by a zap. isAnimateDown true gives ANIMATE_DOWN and
     * false ANIMATE_UP, while a restricted device keeps ANIMATE_NONE for both.
     */
    private class ChannelLoadCallback extends ResponseCallback<Channel> {
        private AnimateDirection animateDirection = AnimateDirection.ANIMATE_NONE;

        public ChannelLoadCallback(boolean isAnimateDown, boolean isRestricted) {
            if (!isRestricted) {
                this.animateDirection = isAnimateDown ? AnimateDirection.ANIMATE_DOWN : AnimateDirection.ANIMATE_UP;
            }
        }

        @Override
        public void onSuccess(final Channel channel) {
            // updateChannelInfo assigns currentChannel first, so the debounced change targets the
            // newly loaded channel. The actual switch happens 500 ms later, so rapid zaps only
            // play the last channel reached.
            updateChannelInfo(channel);
            requestChannelChange(currentChannel.getId());
            infoBarHolder.setChannel(channel);
            // A still-running program lookup from an earlier zap is cancelled; a
            // CancellationException reaching its failure callback is ignored, so it never touches
            // the bar.
            if (currentTask != null) {
                currentTask.cancel(false);
                currentTask = null;
            }
            currentTask = new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getCurrentProgram(channel.getId()),
                    new ResponseCallback<Program>() {
                @Override
                public void onSuccess(Program program) {
                    currentProgram = program;
                    infoBarHolder.showProgram(currentProgram, animateDirection);
                }

                @Override
                public void onFailure(Throwable ex) {
                    if (ex instanceof CancellationException) {
                        return;
                    }
                    currentProgram = null;
                    infoBarHolder.setProgram((Program) null);
                    infoBarHolder.showProgram(null, animateDirection);
                }
            });
            currentTask.execute();
        }
    }

    /**
     * The number is locale formatted and followed by ". ", so channel 7 named News shows as 7.
     * News and a channel without a number shows only its name. A null channel clears the text and
     * hides the HD badge but keeps the previous currentChannel.
     */
    protected void updateChannelInfo(Channel channel) {
        if (channel != null) {
            currentChannel = channel;
            Integer number = channel.getNumber();
            String numberText = number != null ? LocalizationManager.getInstance().formatNumber(number) + ". " : "";
            channelNameView.setText(numberText + channel.getName());

            channelHdImage.setVisibility(channel.isHd() ? View.VISIBLE : View.GONE);
            showChannelInfo(channel);
        } else {
            channelNameView.setText("");
            channelHdImage.setVisibility(View.GONE);
        }
    }

    /**
     * Points the play icon at the channel and refreshes the record icon's state from it.
     */
    private void showChannelInfo(Channel channel) {
        playIcon.setChannel(channel);
        recordIcon.updateState(channel);
    }

    /**
     * Shows the channel in the bar, the seek bar and the notifications.
     */
    protected void setChannel(Channel channel) {
        // Also used by onVideoChanged for both channel and program configs, so the bar, seek bar
        // and notifications all follow the newly loaded channel.
        updateChannelInfo(channel);
        infoBarHolder.setChannel(channel);
        notificationsContainer.setChannel(channel);
    }

    /**
     * Makes the program the playing one, in the bar and for the play and record icons.
     */
    protected void setProgram(Program program) {
        // Unlike browsing, this also moves currentProgram, so id comparisons against the bar
        // afterwards treat the program as playing.
        currentProgram = program;
        infoBarHolder.setProgram(program);
        updateCurrentProgram(program);
    }

    protected void updateTimeshift(Long currentTime, Long minimumTime, Long channelOffset, String source) {
        infoBarHolder.updateProgress(currentTime, minimumTime, channelOffset, source);
    }

    /**
     * While the activity shows a popup the overlay is hidden instead and nothing else runs.
     */
    @Override
    protected void showOverlay(VisibilityMode mode) {
        if (activity.isPopupShown()) {
            hideOverlay();
            return;
        }

        // An open channel list forces MANUAL mode and stops the hide timer, overriding whatever
        // mode the caller asked for.
        if (channelInfoList.isVisible()) {
            visibilityMode = VisibilityMode.MANUAL;
            overlayState = OverlayState.MANUAL;
            mode = VisibilityMode.MANUAL;
            cancelAutoHide();
        }

        FragmentActivity fragmentActivity = getActivity();
        // On non-restricted devices the system bars are made visible along with the overlay.
        if (!DeviceHelper.isRestricted()) {
            if (fragmentActivity != null) {
                fragmentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        super.showOverlay(mode);

        // Restricted devices hide the up arrow for AUTO showings; otherwise it becomes clickable
        // and visible, and hideOverlay removes the click listener again.
        if (DeviceHelper.isRestricted() && mode == VisibilityMode.AUTO) {
            upArrow.setVisibility(View.GONE);
        } else {
            upArrow.setOnClickListener(this);
            upArrow.setVisibility(View.VISIBLE);
        }

        // With no playing program known, the bar is reset to empty and the play and record icons
        // disabled.
        if (currentProgram == null) {
            infoBarHolder.setProgram((Program) null);
            infoBarHolder.showProgram(null, AnimateDirection.ANIMATE_NONE);
            updateCurrentProgram(null);
        }

        if (currentChannel != null) {
            showChannelInfo(currentChannel);
        }

        notificationsContainer.onOverlayShown();
        notificationsContainer.refresh();

        // Focus moves to the overlay only when no channel list, popup or focused notification
        // would lose it.
        boolean shouldFocusOnOverlayLayout = !channelInfoList.isVisible() && !activity.isPopupShown()
                && !notificationsContainer.hasFocusedNotification();
        if (shouldFocusOnOverlayLayout) {
            focusView.requestFocus();
        }
    }

    /**
     * While fling controls are visible, hiding only collapses them and the overlay stays shown; in
     * both cases notifications learn the overlay is hidden and the channel list is closed.
     */
    @Override
    protected void hideOverlay() {
        boolean isFlingControlsVisible = flingControls != null && flingControls.getVisibility() == View.VISIBLE;
        if (isFlingControlsVisible) {
            dismissChannelPopup();
        } else {
            super.hideOverlay();
            upArrow.setOnClickListener(null);
            focusView.clearFocus();
        }

        notificationsContainer.onOverlayHidden();
        channelInfoList.hide();
    }

    /**
     * Collapses the fling controls if there are any.
     */
    private void dismissChannelPopup() {
        if (flingControls != null) {
            flingControls.collapse();
        }
    }

    /**
     * Expands the fling controls if there are any; the up arrow calls this before opening the
     * channel list.
     */
    private void hideCurrentNotification() {
        if (flingControls != null) {
            flingControls.expand();
        }
    }

    /**
     * Opening the list stops the overlay's hide timer so the overlay stays behind the list.
     */
    private void showChannelList(ChannelListPanel.ChannelSource channelSource) {
        channelInfoList.show(channelSource);
        cancelAutoHide();
    }

    /**
     * Raw codes pass through RemoteKeyHandler and KeyTranslator before being compared with
     * KeyEvent constants; the raw keyCode is still used for the digit check at the end.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        int tvKey = KeyTranslator.translate(RemoteKeyHandler.handleKey(keyCode));

        // Record with a known program is handled before the parent sees the key: an upcoming
        // program gets a program recording, anything else a timeshift recording. This branch does
        // not return, so it ends at the digit check and returns false unless the raw code is a
        // digit.
        if (tvKey == KeyEvent.KEYCODE_MEDIA_RECORD && currentProgram != null) {
            if (currentProgram.isUpcoming()) {
                startRecording(currentProgram);
            } else {
                startTimeshiftRecording(currentProgram);
            }
        } else {
            // OK clears any partly typed channel number, then resumes the offered timeshift
            // position if the offer is shown, otherwise toggles the overlay.
            if (tvKey == KeyEvent.KEYCODE_ENTER) {
                channelNumberSelection.reset();
                if (timeshiftLayout.isDisplayed()) {
                    openTimeshiftHistory();
                } else {
                    toggleOverlay();
                }
                return true;
            } else {
                // All remaining keys go to the parent first; only keys it does not consume reach
                // the branches below.
                if (super.handleKeyEvent(keyCode, event)) {
                    return true;
                }
                if (tvKey == KeyEvent.KEYCODE_MEDIA_RECORD && currentProgram != null) {
                    Boolean incompleteRecording = ConfigurationManager.getInstance()
                            .get("local.ADOPT_RECORDING_ENABLED", Boolean.class);
                    if (incompleteRecording != null && incompleteRecording) {
                        startTimeshiftRecording(currentProgram);
                    }
                } else if (tvKey == KeyEvent.KEYCODE_CHANNEL_UP
                        || tvKey == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    hideTimeshiftLayout();
                    changeChannel(tvKey == KeyEvent.KEYCODE_CHANNEL_UP ? Direction.UP : Direction.DOWN);
                    return true;
                } else if (tvKey == KeyEvent.KEYCODE_DPAD_UP
                        || tvKey == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Up/down with the list closed: in MANUAL state up opens the channel list and
                    // down does nothing, in other states both zap. The key is consumed whether or
                    // not the list was open.
                    if (!channelInfoList.isVisible()) {
                        if (overlayState == OverlayState.MANUAL) {
                            if (tvKey == KeyEvent.KEYCODE_DPAD_UP) {
                                showChannelList(ChannelListPanel.ChannelSource.CURRENT);
                            }
                        } else {
                            hideTimeshiftLayout();
                            changeChannel(tvKey == KeyEvent.KEYCODE_DPAD_UP ? Direction.UP : Direction.DOWN);
                        }
                    }
                    return true;
                } else if (tvKey == KeyEvent.KEYCODE_DPAD_LEFT
                        || tvKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Left/right browse programs only while the overlay shows; in RTL the mapping
                    // is mirrored, so right browses to the previous program. The resume offer is
                    // hidden either way.
                    if (overlayState != OverlayState.NOT_VISIBLE) {
                        if (DeviceHelper.isRtl()) {
                            loadNeighbourProgram(tvKey == KeyEvent.KEYCODE_DPAD_RIGHT ? Direction.LEFT : Direction.RIGHT);
                        } else {
                            loadNeighbourProgram(tvKey == KeyEvent.KEYCODE_DPAD_RIGHT ? Direction.RIGHT : Direction.LEFT);
                        }
                    }
                    hideTimeshiftLayout();
                    return true;
                } else if (tvKey == KeyEvent.KEYCODE_BACK) {
                    // Back with the overlay hidden returns to a channel. Outside timeshifted
                    // program playback the last watched channel is fetched and played at its last
                    // position and the key is consumed at once; during it the current channel is
                    // played from its last position. Other back paths close the list and resume
                    // offer and return false.
                    if (overlayState == OverlayState.NOT_VISIBLE) {
                        if (!(currentVideo instanceof TimeshiftedProgramPlayConfig)) {
                            new AsyncLibraryTask<ChannelResult>(new AsyncWork<ChannelResult>() {
                                @Override
                                public ChannelResult run() throws Exception {
                                    return ContentManager.getInstance().getLastWatchedChannel();
                                }
                            }, new ResponseCallback<ChannelResult>() {
                                @Override
                                public void onSuccess(final ChannelResult channelResult) {
                                    if (channelResult != null) {
                                        Channel channel = channelResult.getChannel();
                                        if (channel != null && activity != null) {
                                            activity.playChannelWithId(channel.getId(), null, channel.getLastPosition(),
                                                    PlayConfig.PlayMode.NORMAL);
                                        }
                                    }
                                }
                            }).execute();
                            return true;
                        }
                        if (currentChannel != null && activity != null) {
                            activity.playChannelWithId(currentChannel.getId(), null, currentChannel.getLastPosition(),
                                    PlayConfig.PlayMode.NORMAL);
                        }
                    }
                    if (channelInfoList.isVisible()) {
                        channelInfoList.hide();
                        dismissChannelPopup();
                    }
                    hideTimeshiftLayout();
                } else if (tvKey == KeyEvent.KEYCODE_MEDIA_STOP) {
                    // Stop returns to live on the program's channel when the playing program is
                    // not on now or the player is in a timeshifted state; plain live playback is
                    // left alone and the key is not consumed.
                    if (currentProgram != null && (!currentProgram.isOnNow() || playbackState == PlaybackState.TIMESHIFTED_PAUSE
                            || playbackState == PlaybackState.TIMESHIFTED_STREAMING)) {
                        activity.playChannel(currentProgram.getChannelId(), PlayConfig.PlayMode.NORMAL);
                    }
                } else if (tvKey == 2032) {
                    // Reminders key
                    if (reminderIcon.isEnabled()) {
                        // With the reminder icon enabled the key toggles reminder notifications;
                        // with it disabled the key can only hide them.
                        if (!notificationsContainer.isRemindersShown()) {
                            showNotifications();
                        } else {
                            hideNotifications();
                        }
                    } else if (notificationsContainer.isRemindersShown()) {
                        hideNotifications();
                    }
                    return true;
                } else if (tvKey == 2033) {
                    // Parental lock key
                    if (!ParentalControl.isEnabled()) {
                        // Only locks when parental control is off, using HARD severity, then
                        // confirms with a toast; with control already enabled the key falls
                        // through unconsumed.
                        ParentalControl.lock(Severity.SeverityLevel.HARD);
                        ToastHelper.showSuccessToast(activity, LocalizationManager.getInstance()
                                .get(MessageKey.BEETV_PARENTAL_LOCK_MESSAGE, String.class));
                        return true;
                    }
                }

            }
        }

        // Digits feed the channel number entry, whose selection is reported to
        // channelNumberListener.
        Integer number = RemoteKeyHandler.toDigit(keyCode);
        if (number != null) {
            channelNumberSelection.addDigit(number);
            return true;
        }

        return false;
    }

    /**
     * Schedules a program recording behind the progress overlay. A null item shows the record
     * error; a failure maps the exception through handleRecordingError before hiding the overlay.
     */
    private void startRecording(final Program program) {
        progressOverlay.showProgress();
        new AsyncLibraryTask<RecordingItem>(new AsyncWork<RecordingItem>() {
            @Override
            public RecordingItem run() throws Exception {
                return RecordingManager.getInstance().record(RecordingType.PROGRAM, program.getProgramId());
            }
        }, new ResponseCallback<RecordingItem>() {
            @Override
            public void onSuccess(RecordingItem recordingItem) {
                if (recordingItem != null) {
                    progressOverlay.showSaved();
                } else {
                    showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                handleRecordingError(ex);
                progressOverlay.hide();
            }
        }).execute();
    }

    /**
     * Checks first whether the program already has a recording: RecordingNotFoundException means
     * not recorded and yields true, a found recording yields false and nothing else happens. Only
     * then is a TIMESHIFT recording requested behind the progress overlay. Any other error in the
     * first lookup shows the remove-record error.
     */
    private void startTimeshiftRecording(final Program program) {
        new AsyncLibraryTask<Boolean>(() -> {
            try {
                RecordingManager.getInstance().getRecording(program.getProgramId());
            } catch (RecordingNotFoundException e) {
                return true;
            }
            return false;
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean notRecorded) {
                if (notRecorded) {
                    progressOverlay.showProgress();
                    new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            RecordingManager.getInstance().record(RecordingType.TIMESHIFT, program.getProgramId());
                            return true;
                        }
                    }, new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            progressOverlay.showSaved();
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            progressOverlay.hide();
                            handleRecordingError(ex);
                        }
                    }).execute();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
            }
        }).execute();
    }

    /**
     * Maps recording failures to messages. A REST error without entries shows the generic record
     * error; with entries, each code 61 entry shows it, and so does a still-visible progress
     * overlay. startRecording hides the overlay after this call and startTimeshiftRecording before
     * it, so the visibility check only passes for startRecording.
     */
    private void handleRecordingError(Throwable ex) {
        if (ex instanceof RestApiException) {
            List<ApiError> errorList = ((RestApiException) ex).getErrors();
            if (errorList == null || errorList.isEmpty()) {
                showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
            } else {
                for (ApiError error : errorList) {
                    if (error.getErrorCode() == 61) {
                        showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                    }
                }
                if (progressOverlay.getVisibility() == View.VISIBLE) {
                    showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
                }
            }
        } else if (ex instanceof QuotaExceededException) {
            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
        } else {
            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_ERROR);
        }
    }

    /**
     * Plays the stored channel when the debounce delay ends.
     */
    private class ChannelChangeRunnable implements Runnable {
        private String channelId;

        public ChannelChangeRunnable(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void run() {
            activity.playChannel(channelId, PlayConfig.PlayMode.NORMAL);
        }
    }

    /**
     * Debounces zapping: anything pending is dropped and a new switch is posted for 500 ms, so
     * three zaps 200 ms apart play only the third channel, 500 ms after the last zap.
     */
    private void requestChannelChange(String channelId) {
        Logger.debug(TAG, "Request channel change");
        channelChangeHandler.removeCallbacksAndMessages(null);
        channelChangeHandler.postDelayed(new ChannelChangeRunnable(channelId), 500L);
    }

    /**
     * Consumes every touch on the resume offer; only ACTION_DOWN triggers the resume, so one tap
     * resumes once.
     */
    private final View.OnTouchListener timeshiftTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                openTimeshiftHistory();
            }
            return true;
        }
    };

    private void hideTimeshiftLayout() {
        if (timeshiftLayout.isDisplayed()) {
            timeshiftLayout.hide();
        }
    }

    /**
     * Resumes from the offer's stored history, which must be set, and needs currentChannel for
     * clearing it. The program is loaded in the background to apply a TimeshiftedProgramPlayConfig
     * through onVideoChanged and, when casting, to start it remotely; without waiting for that,
     * the activity plays the program at the stored position.
     */
    private void openTimeshiftHistory() {
        final TimeshiftHistory history = timeshiftLayout.getTimeshiftHistory();
        new AsyncLibraryTask<Program>(new AsyncWork<Program>() {
            @Override
            public Program run() throws Exception {
                return ContentCategory.getInstance().getProgram(history.getProgramId());
            }
        }, new ResponseCallback<Program>() {
            @Override
            public void onSuccess(Program program) {
                TimeshiftedProgramPlayConfig videoChange = new TimeshiftedProgramPlayConfig(program.getProgramId(),
                        history.getPosition(), PlayConfig.PlayMode.NORMAL);
                onVideoChanged(videoChange);
                if (flingControls != null && flingControls.isShown()) {
                    FlingManager.getInstance().play(infoBarHolder.getCurrentProgram().getProgramId(), tv.fenlebex.library.managers.media.api.model.ContentType.PROGRAM,
                            null, contentId);
                }
            }
        }).execute();
        // A pending hideRunnable from a pause is removed before the auto-hide timer restarts.
        timeshiftHandler.removeCallbacks(hideRunnable);
        scheduleAutoHide();
        ((MainActivity) getActivity()).playProgram(history.getProgramId(), Long.valueOf(history.getPosition()),
            PlayConfig.PlayMode.NORMAL);
        timeshiftLayout.hide();
        // The channel's stored history is cleared right away, so the offer is not shown again for
        // the same position.
        MediaPlayerManager.getInstance().clearTimeshiftHistory(currentChannel.getId());
    }

    /**
     * Shows the overlay in MANUAL mode, then opens the channel list 500 ms later on a handler
     * bound to the calling thread's looper.
     */
    public void showChannelDelayed(final ChannelListPanel.ChannelSource source) {
        showOverlay(VisibilityMode.MANUAL);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showChannelList(source);
            }
        }, 500L);
    }

    /**
     * A pending reminder pins the overlay PERMANENT before the custom reminder shows;
     * reminderListener later returns it to MANUAL. Returns whatever the container reports for
     * showing the reminder.
     */
    private boolean showCustomReminder() {
        if (notificationsContainer.hasPendingReminders()) {
            showOverlay(VisibilityMode.PERMANENT);
        }
        return notificationsContainer.showCustomReminder(reminderListener);
    }

    private void showNotifications() {
        notificationsContainer.showReminders();
        showCustomReminder();
    }

    private void hideNotifications() {
        notificationsContainer.hideReminders();
    }

    @Override
    public void onSeekStarted() {
        infoBarHolder.startSeeking();
    }

    @Override
    public void onForward() {
        infoBarHolder.fastForward();
    }

    @Override
    public void onBackward() {
        infoBarHolder.rewind();
    }

    @Override
    public void onPlaybackCompleted() {
    }

    /**
     * The final seek position is stored on currentVideo, in seconds as its jump time.
     */
    @Override
    public void onSeekFinished() {
        if (currentVideo != null) {
            // The seek position is read in milliseconds and truncated to whole seconds, so 90500
            // ms becomes 90.
            currentVideo.setJumpToTime(TimeUnit.MILLISECONDS.toSeconds(infoBarHolder.getSeekPosition()));
        }
        infoBarHolder.stopSeeking();
    }

    @Override
    public boolean isSeekable() {
        // A new seek is refused while one is still in progress.
        return !infoBarHolder.isSeeking();
    }

    /**
     * Opens the browsed program's live channel through PlayerLauncher, only when the bar holds a
     * program with an id.
     */
    @Override
    protected void onOkPressed() {
        if (infoBarHolder.getCurrentProgram() != null && infoBarHolder.getCurrentProgram().getProgramId() != null) {
            PlayerLauncher.openLiveChannel(infoBarHolder.getCurrentProgram(), getActivity());
        }
    }

    /**
     * Direction of a zap (UP, DOWN) or of program browsing (LEFT, RIGHT).
     */
    private enum Direction {
        LEFT,
        UP,
        RIGHT,
        DOWN
    }

    /**
     * Shows the overlay in AUTO mode if hidden, then fetches the neighbour channel: UP asks for
     * the next channel and DOWN the previous, each with its stored callback, which then schedules
     * the debounced switch. Needs currentChannel to be set.
     */
    private void changeChannel(Direction newContent) {
        if (overlayState == OverlayState.NOT_VISIBLE) {
            showOverlay(VisibilityMode.AUTO);
        }
        if (newContent == Direction.UP) {
            new AsyncLibraryTask<Channel>(() -> ContentManager.getInstance().getNextChannel(currentChannel.getId()),
                    upChannelCallback).execute();
        } else if (newContent == Direction.DOWN) {
            new AsyncLibraryTask<Channel>(() -> ContentManager.getInstance().getPreviousChannel(currentChannel.getId()),
                    downChannelCallback).execute();
        }
    }

    /**
     * Browses from the program shown in the bar, falling back to currentProgram, and does nothing
     * until a playing program is known. The neighbour is only displayed, never played.
     */
    private void loadNeighbourProgram(Direction newContent) {
        if (currentProgram == null) {
            return;
        }
        final Program current;
        if (infoBarHolder.getCurrentProgram() != null) {
            current = infoBarHolder.getCurrentProgram();
        } else {
            current = currentProgram;
        }
        if (newContent == Direction.RIGHT) {
            new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getNextProgram(current.getProgramId()),
                    animateRightCallback).execute();
        } else if (newContent == Direction.LEFT) {
            new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getPreviousProgram(current.getProgramId()),
                    animateLeftCallback).execute();
        }
    }

    /**
     * Stops the overlay's auto-hide; posted 5 s after a pause so the paused overlay then stays on
     * screen.
     */
    private Runnable hideRunnable = this::cancelAutoHide;

    /**
     * When the progress belongs to currentVideo's content and its channelId differs from
     * currentProgram's id, that id is looked up as a program; otherwise progress is passed
     * straight to the bar with channelId as source.
     */
    @Override
    protected void onProgressChanged(Long currentTime, Long minimumTime, Long channelOffset, String source,
                                     String channelId) {
        if (currentVideo != null && currentVideo.getContentId().equals(source) && channelId != null
                && currentProgram != null && !channelId.equals(currentProgram.getProgramId())) {
            new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance().getProgram(channelId),
                    new ResponseCallback<Program>() {
                @Override
                public void onSuccess(final Program program) {
                    // Object identity, not id equality: the bar follows only if it still holds the
                    // very object in currentProgram, i.e. nothing else was browsed. currentProgram
                    // moves to the new program either way.
                    if (currentProgram == infoBarHolder.getCurrentProgram()) {

                        infoBarHolder.setProgram(program);
                        // The displayed text is replaced only when the previous playing program is
                        // no longer on now.
                        if (!currentProgram.isOnNow()) {
                            infoBarHolder.showProgram(program, AnimateDirection.ANIMATE_NONE);
                        }
                        updateTimeshift(currentTime, minimumTime, channelOffset, channelId);
                    }
                    currentProgram = program;
                }
            }).execute();
        } else {
            updateTimeshift(currentTime, minimumTime, channelOffset, channelId);
        }
    }

    private VodTouchController.GestureCallbacks gestureCallbacks = new VodTouchController.GestureCallbacks() {

        @Override
        public void onSkipForward() {
            if (overlayState != OverlayState.NOT_VISIBLE) {
                loadNeighbourProgram(LiveInfoOverlayFragment.Direction.RIGHT);
            }
        }

        @Override
        public void onSkipBackward() {
            if (overlayState != OverlayState.NOT_VISIBLE) {
                loadNeighbourProgram(LiveInfoOverlayFragment.Direction.LEFT);
            }
        }

        // Ignored while the activity menu is open. A tap on a hidden overlay shows it in MANUAL
        // mode and also passes the tap to touchHandler; on a visible overlay a tap that
        // touchHandler doesn't handle, or any tap without one, hides it. An open channel list is
        // closed in every case.
        @Override
        public void onScreenTap(float x, float y) {
            if (((MainActivity) getActivity()).isMenuOpen()) {
                return;
            }
            if (overlayState == OverlayState.NOT_VISIBLE) {
                showOverlay(VisibilityMode.MANUAL);
                if (touchHandler != null) {
                    touchHandler.handleTap(x, y);
                }
            } else if (touchHandler != null) {
                if (!touchHandler.handleTap(x, y)) {
                    hideOverlay();
                }
            } else {
                hideOverlay();
            }
            if (channelInfoList.isVisible()) {
                channelInfoList.hide();
                dismissChannelPopup();
            }
        }

        // Swipes map inversely to channel order: swipe up zaps DOWN to the previous channel and
        // swipe down zaps UP to the next.
        @Override
        public void onSwipeUp() {
            changeChannel(LiveInfoOverlayFragment.Direction.DOWN);
        }

        @Override
        public void onSwipeDown() {
            changeChannel(LiveInfoOverlayFragment.Direction.UP);
        }

        @Override
        public boolean handleTouch(MotionEvent ev) {
            return LiveInfoOverlayFragment.this.handleTouch(ev);
        }

        // Calls onAdFinished, empty in this class, then onSwipe at the pressed point.
        @Override
        public void onLongPressAt(int x, int y) {
            onAdFinished();
            onSwipe(x, y);
        }

        // Forwards to the channel list's back handling.
        @Override
        public void onSeekForward() {
            channelInfoList.onBackPressed();
        }

        @Override
        public void onSeekBackward() {

        }

        // Acts only with the reminder icon enabled and when the browsed program differs from the
        // playing one: a program on now or already started is played through onPlayPressed, others
        // go to onOkPressed.
        @Override
        public void onOverlayTap() {
            if (reminderIcon.isEnabled()) {
                Program currentProgram = infoBarHolder.getCurrentProgram();
                if (!currentProgram.getProgramId().equals(LiveInfoOverlayFragment.this.currentProgram.getProgramId())) {
                    if (currentProgram.isOnNow() || currentProgram.hasStarted()) {
                        onPlayPressed();
                    } else {
                        onOkPressed();
                    }
                }
            }
        }

        @Override
        public void onOverlayLongPress() {
            onOkPressed();
        }
    };

    /**
     * Time labels, their containers and the arrows browse programs; the up arrow expands fling
     * controls and opens the channel list; the reminder holder toggles notifications as the
     * reminders key does; other ids go to the parent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_image:
                hideCurrentNotification();
                showChannelList(ChannelListPanel.ChannelSource.CURRENT);
                break;

            case R.id.time_container_left:
            case R.id.time_start:
                loadNeighbourProgram(LiveInfoOverlayFragment.Direction.LEFT);
                break;

            case R.id.time_container_right:
            case R.id.time_end:
                loadNeighbourProgram(LiveInfoOverlayFragment.Direction.RIGHT);
                break;

            case R.id.cib_previous_show_arrow:
                loadNeighbourProgram(LiveInfoOverlayFragment.Direction.LEFT);
                break;

            case R.id.cib_next_show_arrow:
                loadNeighbourProgram(LiveInfoOverlayFragment.Direction.RIGHT);
                break;
            case R.id.cib_reminder_enabled_holder:
                if (reminderIcon.isEnabled()) {
                    if (!notificationsContainer.isRemindersShown()) {
                        showNotifications();
                    } else {
                        hideNotifications();
                    }
                } else if (notificationsContainer.isRemindersShown()) {
                    hideNotifications();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * A failed load gives the reminder icon an empty list, so it always receives a list.
     */
    private void loadReminders() {
        new AsyncLibraryTask<List<Reminder>>(() -> ContentCategory.getInstance().getReminders(),
                                             new ResponseCallback<List<Reminder>>() {
                                                 @Override
                                                 public void onSuccess(List<Reminder> reminders) {
                                                     reminderIcon.setReminders(reminders);
                                                 }

                                                 @Override
                                                 public void onFailure(Throwable ex) {
                                                     reminderIcon.setReminders(new ArrayList<>());
                                                 }
                                             }).execute();
    }

    /**
     * Shows the overlay if hidden, then checks in the background that the browsed program's
     * channel has an expiration and the program is in the timeshift window; if not, only a log
     * line is written.
     */
    @Override
    protected void onPlayPressed() {
        if (overlayState == OverlayState.NOT_VISIBLE) {
            showOverlay(VisibilityMode.MANUAL);
        }
        new AsyncLibraryTask<Boolean>(() -> {
            ChannelExpiration channelExpiration = RecordingManager.getInstance()
                    .getChannelExpiration(infoBarHolder.getCurrentProgram().getChannelId());
            return channelExpiration != null && RecordingManager.getInstance()
                    .isInTimeshiftWindow(infoBarHolder.getCurrentProgram().getProgramId());
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isInTimeshiftPeriod) {
                if (!isInTimeshiftPeriod) {
                    Logger.debug(TAG, "Program is not in timeshift window");
                    return;
                }
                // For the playing program the icon state decides: playing or seeking states pause
                // (remotely when casting), stop auto-hide and post hideRunnable for 5 s; paused
                // states resume and restart auto-hide; any other state only restarts auto-hide.
                PlayerAction state = playIcon.getIconState();
                if (infoBarHolder.getCurrentProgram().getProgramId().equals(
                        currentProgram.getProgramId())) {
                    if (state != PlayerAction.PLAYING && state != PlayerAction.PLAY
                            && state != PlayerAction.SEEK && state != PlayerAction.SEEKING) {
                        if (state != PlayerAction.PAUSED && state != PlayerAction.PAUSE) {
                            timeshiftHandler.removeCallbacks(hideRunnable);
                            scheduleAutoHide();
                        } else {
                            new AsyncLibraryTask<Boolean>(() -> {
                                if (flingControls != null && flingControls.isShown()) {
                                    FlingManager.getInstance().play();
                                } else {
                                    MediaPlayerManager.getInstance().resume();
                                }
                                return true;
                            }, new ResponseCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean success) {
                                }
                            }).execute();
                            timeshiftHandler.removeCallbacks(hideRunnable);
                            scheduleAutoHide();
                            updateCurrentProgram(infoBarHolder.getCurrentProgram());
                        }
                    } else {
                        if (flingControls != null && flingControls.isShown()) {
                            FlingManager.getInstance().pause();
                        } else {
                            MediaPlayerManager.getInstance().pause();
                        }
                        updateCurrentProgram(infoBarHolder.getCurrentProgram());
                        cancelAutoHide();
                        timeshiftHandler.postDelayed(hideRunnable, 5000L);
                    }
                } else {
                    // A different browsed program is re-fetched and played locally from offset 0,
                    // and also started on the cast device when fling controls are shown.
                    new AsyncLibraryTask<Program>(() -> ContentCategory.getInstance()
                            .getProgram(infoBarHolder.getCurrentProgram().getProgramId()), new ResponseCallback<Program>() {
                        @Override
                        public void onSuccess(Program program) {
                            ((MainActivity) getActivity()).playProgram(program.getProgramId(), Long.valueOf(0),
                                    PlayConfig.PlayMode.NORMAL);
                        }
                    }).execute();
                    new AsyncLibraryTask<Object>(() -> {
                        if (flingControls != null && flingControls.isShown()) {
                            FlingManager.getInstance().play(infoBarHolder.getCurrentProgram().getProgramId(),
                                    tv.fenlebex.library.managers.media.api.model.ContentType.PROGRAM, null, contentId);
                        }
                        return null;
                    }, new ResponseCallback<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                        }
                    }).execute();
                    timeshiftHandler.removeCallbacks(hideRunnable);
                    scheduleAutoHide();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                Logger.debug(TAG, "Program is not in timeshift window");
            }

        }).execute();
    }

    /**
     * The record icon's status picks the action. RECORD starts an instant recording of the bar's
     * channel; STOP_RECORD stops every active recording on the browsed program's channel. Both dim
     * the icon and show progress until the result; any other status does nothing beyond showing
     * the overlay.
     */
    @Override
    protected void onRecordPressed() {
        if (overlayState == OverlayState.NOT_VISIBLE) {
            showOverlay(VisibilityMode.MANUAL);
        }
        if (recordIcon.getIconStatus() == ChannelInfoBarRecordIconLayout.IconStatus.RECORD) {
            progressOverlay.showProgress();
            recordIcon.setTransparency();
            new AsyncLibraryTask<RecordingItem>(() -> RecordingManager.getInstance()
                    .record(RecordingType.INSTANT, infoBarHolder.getCurrentChannel().getId()),
                    new ResponseCallback<RecordingItem>() {
                @Override
                public void onSuccess(RecordingItem recordingItem) {
                    if (recordingItem != null) {
                        progressOverlay.hide();
                        recordIcon.updateState(infoBarHolder.getCurrentChannel());
                        notificationsContainer.refresh();
                    } else {
                        progressOverlay.hide();
                        showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                    }
                    recordIcon.clearTransparency();
                }

                @Override
                public void onFailure(Throwable ex) {
                    // REST errors without a list give the general error, a code 61 entry the
                    // instant-record error, and otherwise that error only if the overlay is still
                    // visible. Quota, parental lock and not-purchased failures get their own
                    // messages. The icon's transparency is cleared on every path.
                    if (ex instanceof RestApiException) {
                        RestApiException rEx = (RestApiException) ex;
                        if (rEx.getErrors() == null) {
                            progressOverlay.hide();
                            showError(MessageKey.BEETV_GENERAL_ERROR);
                            recordIcon.clearTransparency();
                            return;
                        }
                        for (ApiError error : rEx.getErrors()) {
                            if (error.getErrorCode() == 61) {
                                progressOverlay.hide();
                                showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                                recordIcon.clearTransparency();
                                return;
                            }
                        }
                        if (progressOverlay.getVisibility() == View.VISIBLE) {
                            progressOverlay.hide();
                            showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                        }
                    } else if (ex instanceof QuotaExceededException) {
                        progressOverlay.hide();
                        showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_QUOTA_EXCEEDED);
                    } else if (ex instanceof ContentParentalyLockedException) {
                        progressOverlay.hide();
                        showError(MessageKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE);
                    } else if (ex instanceof ContentNotPurchasedException) {
                        progressOverlay.hide();
                        showError(MessageKey.BEETV_GENERAL_ERROR);
                    } else {
                        progressOverlay.hide();
                        showError(MessageKey.BEETV_CONTENT_OPTION_RECORD_INSTANT_ERROR);
                    }
                    recordIcon.clearTransparency();
                }
            }).execute();
        } else if (recordIcon.getIconStatus() == ChannelInfoBarRecordIconLayout.IconStatus.STOP_RECORD) {
            recordIcon.setTransparency();
            progressOverlay.showProgress();
            new AsyncLibraryTask<Boolean>(
                    () -> {
                        // success turns true once any active recording is stopped; an empty list
                        // reports the remove-record error, and a failing stop goes to onFailure.
                        boolean success = false;
                        for (RecordingItem item : RecordingManager.getInstance().getActiveRecordings(infoBarHolder
                                .getCurrentProgram().getChannelId())) {
                            RecordingManager.getInstance().stopRecording(item.getRecordingId());
                            success = true;
                        }
                        return success;
                    },
                    new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if (success) {
                                progressOverlay.hide();
                                recordIcon.updateState(infoBarHolder.getCurrentChannel());
                                notificationsContainer.refresh();
                            } else {
                                progressOverlay.hide();
                                showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                            }
                            recordIcon.clearTransparency();
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            progressOverlay.hide();
                            showError(MessageKey.BEETV_CONTENT_OPTION_REMOVE_RECORD_ERROR);
                            recordIcon.clearTransparency();
                        }
                    }).execute();
        }
    }

    @Override
    void onAdStarted() {

    }

    @Override
    void onAdFinished() {

    }

    /**
     * Resolves a typed number to a channel; a null result is ignored, otherwise the list closes
     * and the channel plays at once without the zap debounce.
     */
    private ChannelNumberSelectionLayout.ChannelNumberSelectedListener channelNumberListener =
            new ChannelNumberSelectionLayout.ChannelNumberSelectedListener() {
        @Override
        public void onChannelSelected(int number) {
            new AsyncLibraryTask<Channel>(() -> ContentManager.getInstance().getChannelByNumber(number),
                    new ResponseCallback<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    handleResult(channel);
                }

                private void handleResult(Channel channel) {
                    if (channel != null) {
                        channelInfoList.hide();
                        activity.playChannel(channel.getId(), PlayConfig.PlayMode.NORMAL);
                    }
                }

            }).execute();
        }
    };

    /**
     * Parent handling runs first. Player state updates playbackState and the bar; reminder changes
     * reload reminders; a stopped recording refreshes the record icon only for the channel shown
     * in the bar; a direction change mirrors the back image and updates the icons.
     */
    @Override
    public void onEvent(EventType eventType, Event event) {
        super.onEvent(eventType, event);
        if (eventType == EventType.MEDIA_PLAYER_STATE_CHANGED) {
            playbackState = ((PlayerStateChangedEvent) event).getState();
            infoBarHolder.setPlayerState(playbackState);
        } else if ((eventType == EventType.REMINDER_ADDED) || (eventType == EventType.REMINDER_REMOVED)) {
            loadReminders();
        } else if (eventType == EventType.RECORDING_STOPPED) {
            RecordingEvent stopEvent = (RecordingEvent) event;
            if (stopEvent != null && infoBarHolder != null && infoBarHolder.getCurrentChannel() != null
                && stopEvent.getChannelId().equals(infoBarHolder.getCurrentChannel().getId())) {
                recordIcon.updateState(infoBarHolder.getCurrentChannel());
            }
        } else if (eventType == EventType.LAYOUT_DIRECTION_CHANGED) {
            boolean isRtl = ((LayoutDirectionEvent) event).isRtl();
            // In RTL the progress container is forced to left-to-right, so the timeline keeps its
            // left-to-right order.
            if (isRtl) {
                View progressLayout = bottomLayout.findViewById(R.id.cib_bottom_progress_container);
                progressLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            ((FlippableImageView) backImage).setFlipped(isRtl);
            playIcon.updateLayoutDirection();
            recordIcon.updateLayoutDirection();
            reminderIcon.updateLayoutDirection();
            subtitlesIcon.updateLayoutDirection();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            notificationsContainer.onFragmentHidden();
        } else {
            // When shown again the notifications container gets currentChannel back, if one is
            // known.
            notificationsContainer.onFragmentShown();
            if (currentChannel != null) {
                notificationsContainer.setChannel(currentChannel);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
