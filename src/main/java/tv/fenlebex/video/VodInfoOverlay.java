/*
 * Drives the on-demand video info overlay: it binds the title, runtime, seek bar, play icon and
 * bookmark controls, and routes play, pause and seek either to the cast device (when the fling
 * controls are visible) or to the local player. Player progress arrives through updateProgress,
 * and bookmarks for the current video are loaded in onVideoChanged and kept in a list plus an
 * offset-sorted index that skip seeks use to stop at the nearest bookmark. A SYSTEM bookmark is
 * saved on pause, stop, ad end or overlay display and deleted on play. Bookmark, layout and player
 * events are handled only between onResume and onPause. onVideoChanged must run before setRuntime,
 * because setRuntime counts on the loadCounter that onVideoChanged creates.
 */
package tv.fenlebex.video;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.bookmarks.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelResult;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.device.chromecast.FlingManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.BookmarkAddedEvent;
import tv.fenlebex.library.managers.events.impl.BookmarkDeletedEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.LayoutDirectionEvent;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekDirection;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekMode;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.video.layouts.BookmarksContainerLayout;
import tv.fenlebex.video.layouts.VODSeekBarLayout;
import tv.fenlebex.video.layouts.infobarbuttons.VodInfoBarBookmarkIconLayout;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fenlebex.widgets.FullScreenTAOverlay;
import tv.mult.fasternet.mobile.R;

public abstract class VodInfoOverlay extends VideoOverlayFragment implements View.OnLongClickListener, EventListener,
                                                                             BookmarksContainerLayout.OnSeekToBookmarkListener,
                                                                             VODSeekBarLayout.OnSeekListener {

    /**
     * Log tag used by every Logger call in this class.
     */
    private final static String TAG2 = "ar";

    protected TextView titleView;
    protected View hdCapabilityView;

    protected TextView runtimeView;
    /**
     * Total runtime in seconds, set by setRuntime; it bounds skip seeks (scaled to milliseconds in
     * seekBy), decides the end limit for system bookmarks and sizes the bookmark markers.
     */
    private long totalRuntime;
    /**
     * The last totalTime applied by updateProgress, so the seek bar maximum and runtime text are
     * only rewritten when it changes; setRuntime resets it to 0 so the next progress update
     * reapplies it.
     */
    private long lastRuntime;
    protected VODSeekBarLayout seekBar;
    private FullScreenProgressOverlay progressOverlay;
    private FullScreenTAOverlay taOverlay;
    private VodInfoBarBookmarkIconLayout bookmarkIcon;
    private BookmarksContainerLayout bookmarksContainer;
    private List<Bookmark> bookmarks;
    /**
     * Bookmarks keyed by offset in seconds, rebuilt by updateBookmarks; it stays null until the
     * first rebuild, and when two bookmarks share an offset the later one in the list wins.
     */
    private TreeMap<Integer, Bookmark> bookmarkIndex;

    /**
     * Target of an unfinished skip seek in seconds, or -1 when none; while it is set,
     * updateProgress ignores player updates and a further skip chains from it instead of from the
     * player position.
     */
    private long pendingSeekTime = -1;

    /**
     * Handed to setBookmark by seekBy; on success it clears pendingSeekTime so player progress
     * updates reach the seek bar again.
     */
    private final ResponseCallback<Boolean> seekCallback = new ResponseCallback() {
        public void handleResult(Boolean result) {
            pendingSeekTime = -1;
        }

        @Override public void onSuccess(Object result) {
            this.handleResult((Boolean) result);
        }
    };

    /**
     * Content id from the latest onVideoChanged; updateProgress drops updates for any other id,
     * and a null id matches only a null id.
     */
    private String contentId2;
    /**
     * The video set in onVideoChanged, and the last player position for it in seconds.
     */
    private PlayConfig playConfig;
    /**
     * Last player position from updateProgress, used as the offset of a system bookmark.
     */
    private long currentPosition;
    /**
     * The SYSTEM bookmark of the current video, taken from the loaded list or from the last
     * successful save; it is cleared on every video change.
     */
    private Bookmark systemBookmark = null;
    /**
     * Counts the two loads (bookmark list and runtime) that must both finish before bookmarks are
     * drawn; a fresh counter is made for each video.
     */
    private AtomicInteger loadCounter = null;


    /**
     * Inflates the overlay and binds its views; focus links chain the play icon to the bookmark
     * icon and the bookmark icon to the bottom bar, and the bookmark image adds a bookmark on
     * click and deletes all bookmarks on long click.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_vod_info_overlay, container, false);
        initViews(view);
        titleView = (TextView) view.findViewById(R.id.content_name);
        hdCapabilityView = view.findViewById(R.id.channel_hd_capability_img);

        bookmarkIcon = (VodInfoBarBookmarkIconLayout) view.findViewById(R.id.cib_bookmark);
        ViewUtils.linkFocus(bookmarkIcon, R.id.cib_bottom_bar);
        ImageView bookmarkImageView = (ImageView) view.findViewById(R.id.cib_bookmark_icon);
        bookmarkImageView.setOnClickListener(this);
        bookmarkImageView.setOnLongClickListener(this);

        bookmarksContainer = (BookmarksContainerLayout) view.findViewById(R.id.bookmarks_container);
        bookmarksContainer.setOnSeekToBookmarkListener(this);

        progressOverlay = (FullScreenProgressOverlay) view.findViewById(R.id.full_screen_progress_overlay);
        taOverlay = (FullScreenTAOverlay) view.findViewById(R.id.full_screen_ta_overlay);

        runtimeView = (TextView) view.findViewById(R.id.total_runtime);
        seekBar = (VODSeekBarLayout) view.findViewById(R.id.seek_bar_layout);
        seekBar.setOnSeekListener(this);

        TextView progressTv = (TextView) view.findViewById(R.id.progress_time_upper);
        seekBar.setUpperProgressText(progressTv);
        ViewUtils.hide(view.findViewById(R.id.search_image));
        ViewUtils.linkFocus(playIcon, R.id.cib_bookmark);

        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-text"));
        ThemeHelper.applyTheme(runtimeView, ThemeConfig.create().setTextColor("color-text"));

        return view;
    }

    @Override
    protected void hideOverlay() {
        super.hideOverlay();
    }

    @Override
    protected void showOverlay(VisibilityMode mode) {
        super.showOverlay(mode);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for the four event types that onEvent handles; onPause unregisters the same
        // four, so no events reach a paused overlay.
        EventBus.getInstance().register(this, true, new EventType[]{EventType.BOOKMARK_DELETED,
                EventType.LAYOUT_DIRECTION_CHANGED, EventType.BOOKMARK_ADDED, EventType.PLAYER_STATUS_CHANGED});
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this, EventType.BOOKMARK_DELETED, EventType.LAYOUT_DIRECTION_CHANGED,
                EventType.BOOKMARK_ADDED, EventType.PLAYER_STATUS_CHANGED);
    }

    /**
     * Uses the simplified form, so durations under an hour show as minutes and seconds only.
     */
    public static String formatDuration(final int seconds) {
        return formatTime(seconds, true);
    }

    /**
     * Splits seconds into hours, minutes and seconds with the localization locale; for example
     * 3725 gives 1, 2 and 5, so "1:02:05", while 125 gives "02:05" with simplify and "0:02:05"
     * without.
     */
    public static String formatTime(final int seconds, final boolean simplify) {
        final int hours = seconds / 3600;
        final int minutes = (seconds % 3600) / 60;
        final int secs = seconds % 60;
        if (simplify && hours == 0) {
            return String.format(LocalizationManager.getInstance().getLocale(), "%02d:%02d", minutes, secs);
        } else {
            return String.format(LocalizationManager.getInstance().getLocale(), "%d:%02d:%02d", hours, minutes, secs);
        }
    }

    /**
     * Acts on the play icon state: PLAYING or SEEK pauses (first showing the overlay manually if
     * it is hidden), PAUSED or PAUSE resumes on a worker thread, and any other state does nothing.
     */
    @Override
    protected void onPlayPressed() {
        final PlayerAction state = playIcon.getIconState();
        if (state == PlayerAction.PLAYING || state == PlayerAction.SEEK) {
            if (overlayState == OverlayState.NOT_VISIBLE) {
                showOverlay(VisibilityMode.MANUAL);
            }

            if ((flingControls != null) && flingControls.isShown()) {
                FlingManager.getInstance().pause();
            } else {
                MediaPlayerManager.getInstance().pause();
            }

        } else if (state == PlayerAction.PAUSED || state == PlayerAction.PAUSE) {
            //if paused, then play
            final AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
                    //1st argument: the logic to run inside a worker thread:
                    new AsyncWork<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            if ((flingControls != null) && flingControls.isShown()) {
                                FlingManager.getInstance().play();
                            } else {
                                MediaPlayerManager.getInstance().resume();
                            }

                            return true;
                        }
                    },
                    //2nd argument : the callback that receives the result
                    new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean s) {
                            // On restricted devices the overlay is hidden once playback has
                            // resumed.
                            if (DeviceHelper.isRestricted()) {
                                hideOverlay();
                            }
                        }
                    });
            // this will start this task asynchronously, and return immediately
            task.execute();
        }
    }

    /**
     * Shows the TA overlay if needed, reveals its skip control only when the seek succeeded, and
     * always updates the time left with shiftedTime.
     */
    @Override
    protected void onSeekResult(boolean success, long shiftedTime) {
        if (!taOverlay.isShown()) {
            taOverlay.show();
        }
        if (success) {
            taOverlay.showSkip();
        }
        taOverlay.setTimeLeft(shiftedTime);
    }

    @Override
    protected void onAdStarted() {
        if (taOverlay.isShown()) {
            taOverlay.hide();
        }
    }

    /**
     * Example: after a skip sets pendingSeekTime to 130, updates stay ignored until seekCallback
     * resets it to -1, so the bar keeps showing the skip target instead of jumping back to the
     * player's older position.
     */
    protected void updateProgress(Long currentTime, Long totalTime, String contentId) {
        if ((pendingSeekTime != -1) || (contentId == null ? contentId2 != null : !contentId.equals(contentId2))) {
            return;
        }

        // Only a changed total rewrites the seek bar maximum and runtime text.
        if (totalTime != null && !totalTime.equals(lastRuntime)) {
            lastRuntime = totalTime;
            seekBar.setMax(totalTime.intValue());
            runtimeView.setText(formatDuration(totalTime.intValue()));
        }
        if (currentTime != null) {
            currentPosition = currentTime;
            seekBar.setProgress(currentTime.intValue());
        }
    }


    /**
     * The bookmark image adds a USER bookmark; clicks on any other view go to the superclass
     * handler.
     */
    @Override
    public void onClick(View v) {
        Logger.info(TAG2, "bookmark pressed");
        switch (v.getId()) {
            case R.id.cib_bookmark_icon:

                addBookmark();
                break;

            default:
                super.onClick(v);
        }
    }

    /**
     * Registered only on the bookmark image, so a long click there deletes every bookmark of the
     * video.
     */
    @Override
    public boolean onLongClick(View v) {
        Logger.info(TAG2, "Deleting bookmarks on long click");
        return deleteAllBookmarks();
    }


    /**
     * Schedules an asynchronous deletion for each bookmark in the list; false is returned only if
     * scheduling throws, which stops the loop, and the deletions themselves finish later.
     */
    private boolean deleteAllBookmarks() {
        for (final Bookmark bookmark : bookmarks) {
            try {
                deleteBookmark(bookmark);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves a USER bookmark at the seek bar's current progress on a worker thread; the returned
     * bookmark is not used here.
     */
    private void addBookmark() {
        //Call sync code in a asynchronous job and also define a callback which called with the result of the job
        final AsyncLibraryTask<Bookmark> task = new AsyncLibraryTask<Bookmark>(
            //1st argument: the logic to run inside a worker thread:
            new AsyncWork<Bookmark>() {
                @Override
                public Bookmark run() throws Exception {
                    return BookmarkManagerImpl.getInstance()
                                              .setBookmark(playConfig.getContentId(), playConfig.getContentType(),
                                                           seekBar.getCurrentProgress(), BookmarkType.USER);
                }
            },
            //2nd argument : the callback that receives the result
            new ResponseCallback<Bookmark>() {
                @Override
                public void onSuccess(Bookmark bm) {
                }
            });

        // this will start this task asynchronously, and return immediately
        task.execute();
    }

    /**
     * Called when the user moves the seek bar; it seeks to the absolute position on the cast
     * device when its controls are visible, otherwise on the local player.
     */
    @Override
    public void onProgressChanged(final int progress) {

        if ((flingControls != null) && flingControls.isShown()) {
            FlingManager.getInstance().seekTo(progress);
        } else {
            MediaPlayerManager.getInstance().seek(SeekMode.ABSOLUTE, progress);
        }
    }

    @Override
    public void onProgressPreview(int progress) {
    }

    @Override
    public boolean isSeekable() {
        return true;
    }


    /**
     * Keys are mapped through RemoteKeyHandler; while the TA overlay is shown it receives every
     * key, and only ACTION_DOWN events trigger the bookmark, stop and back handling below.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        int testAction = RemoteKeyHandler.handleKey(keyCode);

        if (taOverlay.isShown()) {
            return taOverlay.onKeyDown(keyCode, event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The code marks this action value as the bookmark key.
            if (testAction == 2032) { //bookmark key
                addBookmark();
                return true;
            } else if (testAction == KeyEvent.KEYCODE_MEDIA_STOP) {
                Logger.info(TAG2, "Stop detected!");
                // Stop errors are logged, and the key is reported handled either way.
                try {
                    MediaPlayerManager.getInstance().stop();
                } catch (Exception e) {
                    Logger.exception(TAG2, e);
                }
                return true;
            } else if (testAction == KeyEvent.KEYCODE_BACK) {
                // On restricted devices Back with the overlay hidden stops playback instead of
                // using the superclass handling.
                if (DeviceHelper.isRestricted() && overlayState == OverlayState.NOT_VISIBLE) {
                    MediaPlayerManager.getInstance().stop();
                    return true;
                } else {
                    return super.handleKeyEvent(keyCode, event);
                }
            }
        }

        return super.handleKeyEvent(keyCode, event);
    }

    /**
     * Forward and backward commands both go through seekBy, which may stop early at a bookmark.
     */
    @Override
    public void onForward() {
        seekBy(SeekDirection.FORWARD);
    }

    @Override
    public void onBackward() {
        seekBy(SeekDirection.REWIND);
    }

    /**
     * For example: the player is at 100, the skip target comes back as 130, and there is a
     * bookmark at 115. higherKey(100) is 115, which is below 130, so the bar and the seek stop at
     * 115. Rewind uses lowerKey the same way. higherKey and lowerKey skip a bookmark exactly
     * at the reference position.
     */
    private void seekBy(SeekDirection direction) {
        // Player position and runtime are in seconds here; calculateSeekPosition works in
        // milliseconds, so both are multiplied by 1000 and the result divided by 1000.
        long referencePos = MediaPlayerManager.getInstance().getCurrentPosition();
        // A second skip before seekCallback fires chains from the earlier target, so two quick
        // forward skips from 100 with a 30 second step go to 130 and then 160.
        if (pendingSeekTime != -1) {
            referencePos = pendingSeekTime;
        }
        //seeks in seconds
        pendingSeekTime = MediaPlayerManager.getInstance().calculateSeekPosition(direction, referencePos * 1000, totalRuntime * 1000) / 1000;
        // pendingSeekTime keeps the computed target even when the bar stops at a bookmark, so a
        // chained skip starts from that target, not from the bookmark.
        long position = pendingSeekTime;
        Integer bookmarkPosition;
        if (bookmarkIndex != null && !bookmarkIndex.isEmpty()) {
            if (direction == SeekDirection.FORWARD) {
                bookmarkPosition = bookmarkIndex.higherKey((int) referencePos);
                if (bookmarkPosition != null && bookmarkPosition < pendingSeekTime) {
                    position = bookmarkPosition;
                }
            } else {
                bookmarkPosition = bookmarkIndex.lowerKey((int) referencePos);
                if (bookmarkPosition != null && bookmarkPosition > pendingSeekTime) {
                    position = bookmarkPosition;
                }
            }
        }
        // The bar moves at once to the chosen position, and seekCallback clears the pending state
        // when setBookmark succeeds.
        seekBar.setProgress((int) position);
        setBookmark(position, seekCallback);
    }

    /**
     * Resets the play icon and the seek bar for a restart from the beginning.
     */
    protected void playFromStart() {
        playIcon.resetIconState();
        seekBar.resetProgress();
    }

    /**
     * Saves the resume point once an ad finishes.
     */
    @Override
    void onAdFinished() {
        addSystemBookmark();
    }

    @Override
    public void onBufferingChanged(final boolean isBuffering) {
    }

    @Override
    protected void onPlayerStateChanged(final PlayerAction state) {
        // The icon update is posted to the UI thread and skipped when the fragment is detached;
        // the bookmark work below runs on the calling thread either way.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setIconState(state);
                }
            });
        }
        // Pausing or stopping saves a resume point, and playing again deletes the stored system
        // bookmark.
        if ((state == PlayerAction.PAUSED) || (state == PlayerAction.STOPPED)) {
            addSystemBookmark();
        } else if (state == PlayerAction.PLAYING) {
            deleteBookmark(systemBookmark);
        }
    }

    @Override
    public void onOverlayShown() {
        super.onOverlayShown();

        // Showing the overlay during playback also saves a resume point.
        if (playIcon.getIconState() == PlayerAction.PLAYING) {
            addSystemBookmark();
        }
    }

    /**
     * Example: with an end limit of 30, a runtime of 3600 and a position of 3580, only 20 seconds
     * remain, so systemBookmark is cleared and nothing is saved; a position of 0 skips this check
     * and saves a bookmark at 0.
     */
    private void addSystemBookmark() {
        if (currentPosition > 0) {
            int endLimit = ConfigurationManager.getInstance().get("local.SYSTEM_BOOKMARK_END_LIMIT", Integer.class);
            if (totalRuntime - currentPosition <= endLimit) {
                systemBookmark = null;
                return;
            }
        }

        if (playConfig == null) {
            Logger.error(TAG2, "Cannot set auto bookmark: playConfig is null");
            return;
        }

        // The save runs on a worker thread, and systemBookmark is only replaced once it succeeds.
        AsyncLibraryTask<Bookmark> task = new AsyncLibraryTask<Bookmark>(
            new AsyncWork<Bookmark>() {
                @Override
                public Bookmark run() throws Exception {
                    return BookmarkManagerImpl.getInstance()
                                              .setBookmark(playConfig.getContentId(), playConfig.getContentType(),
                                                           (int) currentPosition, BookmarkType.SYSTEM);
                }
            },
            new ResponseCallback<Bookmark>() {
                @Override
                public void onSuccess(Bookmark bm) {
                    systemBookmark = bm;
                    Logger.info(TAG2, "system bookmark added, time: " + systemBookmark.getOffset() + " contentUid: " + systemBookmark.getContentUid());
                }
            });

        // this will start this task asynchronously, and return immediately
        task.execute();
    }

    /**
     * Does nothing for a null bookmark or before a video is set; otherwise deletes on a worker
     * thread by content id, content type, offset and bookmark type.
     */
    private void deleteBookmark(final Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        if (playConfig == null) {
            return;
        }

        AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(
            new AsyncWork<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    BookmarkManagerImpl.getInstance()
                                       .deleteBookmark(playConfig.getContentId(), playConfig.getContentType(), bookmark.getOffset(), bookmark.getType());
                    return true;
                }
            },
            new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean ok) {
                }
            });

        // this will start this task asynchronously, and return immediately
        task.execute();
    }

    @Override
    protected void onRecordPressed() {
    }

    /**
     * Resets the per-video state, then loads the video's bookmarks on a worker thread; when they
     * arrive they count as one of the two loads and the first SYSTEM bookmark in the list becomes
     * systemBookmark.
     */
    @Override
    public void onVideoChanged(final PlayConfig playConfig) {
        systemBookmark = null;
        loadCounter = new AtomicInteger();
        contentId2 = playConfig.getContentId();
        this.playConfig = playConfig;
        //Call sync code in a asynchronous job and also define a callback which called with the result of the job
        final AsyncLibraryTask<List<Bookmark>> task = new AsyncLibraryTask<List<Bookmark>>(
            //1st argument: the logic to run inside a worker thread:
            new AsyncWork<List<Bookmark>>() {
                @Override
                public List<Bookmark> run() throws Exception {
                    return BookmarkManagerImpl.getInstance()
                                              .getBookmarksForContent(playConfig.getContentId(), playConfig.getContentType());
                }
            },
            //2nd argument : the callback that receives the result
            new ResponseCallback<List<Bookmark>>() {
                @Override
                public void onSuccess(List<Bookmark> r) {
                    bookmarks = r;
                    checkLoadComplete();

                    for (Bookmark bookmark : bookmarks) {
                        if (bookmark.getType() == BookmarkType.SYSTEM) {
                            systemBookmark = bookmark;
                            Logger.info(TAG2, bookmark.getContentUid() + ", offest: " + bookmark.getOffset() + " ContentUid: " + bookmark.getContentUid());
                            break;
                        }
                    }
                }
            });
        task.execute();
    }

    /**
     * Stores the runtime, resets lastRuntime so the next progress update rewrites the runtime
     * text, and counts as the second load.
     */
    protected void setRuntime(final int totalRuntime) {
        this.totalRuntime = totalRuntime;
        this.lastRuntime = 0;
        seekBar.setMax(totalRuntime);
        checkLoadComplete();
    }

    // Bookmarks are shown once both the bookmark list and the runtime are known
    private void checkLoadComplete() {
        // Only the call that brings the count to exactly 2 redraws; a third call, such as a second
        // setRuntime for the same video, does not.
        if (loadCounter.incrementAndGet() == 2) {
            updateBookmarks();
        }
    }

    /**
     * A deleted bookmark is matched by offset alone, ignoring type, and only the first match is
     * removed; deletions are ignored until the list has loaded.
     */
    @Override
    public void onEvent(EventType type, Event event) {
        super.onEvent(type, event);
        if (type == EventType.BOOKMARK_DELETED) {

            final BookmarkDeletedEvent bookmarkEvent = (BookmarkDeletedEvent) event;
            if (bookmarks != null) {
                Bookmark bookmark = CollectionUtils.find(bookmarks, new Predicate<Bookmark>() {
                    @Override
                    public boolean test(Bookmark bookmark) {
                        return bookmark.getOffset() == bookmarkEvent.getOffset();
                    }
                });

                if (bookmark != null) {
                    bookmarks.remove(bookmark);
                }
                updateBookmarks();
            }
        } else if (type == EventType.BOOKMARK_ADDED) {
            Bookmark bookmark = ((BookmarkAddedEvent) event).getBookmark();

            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            }

            Integer maxBookmarks = ConfigurationManager.getInstance().get("vod.MAX_BOOKMARKS_PER_CONTENT", Integer.class);
            // At the configured limit the list is sorted by creation time and the oldest entry
            // removed before the new one is appended; with a limit of 5 and 5 stored, the earliest
            // created goes, and the list stays in creation order afterwards.
            if (bookmarks.size() == maxBookmarks.intValue()) {
                //Have reached the limit, remove the oldest item
                Collections.sort(bookmarks, new Comparator() {
                    @Override
                    public int compare(Object b1, Object b2) {
                        return compareBookmarks((Bookmark) b1, (Bookmark) b2);
                    }

                    private int compareBookmarks(Bookmark b1, Bookmark b2) {
                        return Long.compare(b1.getCreated(), b2.getCreated());
                    }

                });

                bookmarks.remove(0);
            }

            bookmarks.add(bookmark);
            updateBookmarks();

        } else if (type == EventType.LAYOUT_DIRECTION_CHANGED) {
            boolean isRtl = ((LayoutDirectionEvent) event).isRtl();

            // In RTL layouts the progress container is kept left to right, so the seek bar still
            // runs from start on the left.
            if (isRtl) {
                View bottomProgressContainer = bottomLayout.findViewById(R.id.cib_bottom_progress_container);
                bottomProgressContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            ((FlippableImageView) backImage).setFlipped(isRtl);
            playIcon.updateLayoutDirection();
            subtitlesIcon.updateLayoutDirection();
            bookmarkIcon.updateLayoutDirection();
        } else if (type == EventType.PLAYER_STATUS_CHANGED) {
            PlayerAction action = ((PlayerStatusChangedEvent) event).getStatus();
            // On restricted devices a stop leads to background playback of the last watched
            // channel.
            if (action == PlayerAction.STOPPED && DeviceHelper.isRestricted()) {
                startStbBackground();
            }
        }
    }

    /**
     * Resets the player, then fetches the last watched channel on a worker thread and plays it in
     * STB_BACKGROUND mode; exceptions from the reset or task setup are logged, not rethrown.
     */
    private void startStbBackground() {
        try {
            activity.resetPlayer();

            AsyncLibraryTask<ChannelResult> task = new AsyncLibraryTask<ChannelResult>(
                new AsyncWork<ChannelResult>() {
                    @Override
                    public ChannelResult run() throws Exception {
                        return ContentManager.getInstance().getLastWatchedChannel();
                    }
                },
                new ResponseCallback<ChannelResult>() {
                    @Override
                    public void onSuccess(ChannelResult channel) {
                        activity.playChannelWithId(channel.getChannel().getId(),
                                        channel.getCategory().getId(), null, PlayConfig.PlayMode.STB_BACKGROUND);
                    }
                });
            task.execute();

        } catch (Exception e) {
            Logger.exception(TAG2, e);
        }

    }

    /**
     * Rebuilds the offset index from scratch and hands the list, content type and runtime to the
     * bookmark markers; the bookmark list and playConfig must already be set.
     */
    private synchronized void updateBookmarks() {
        bookmarkIndex = new TreeMap<>();
        for (Bookmark bm : bookmarks) {
            bookmarkIndex.put(bm.getOffset(), bm);
        }
        bookmarksContainer.setBookmarks(playConfig.getContentType(), bookmarks, totalRuntime);
    }



    /**
     * The bar moves at once; on the main thread the player seek runs on a worker task, and on any
     * other thread it is called directly.
     */
    @Override
    public void seekTo(final int position) {
        seekBar.setProgress(position);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncLibraryTask<Void> task = new AsyncLibraryTask<Void>(
                new AsyncWork<Void>() {
                    @Override
                    public Void run() throws Exception {
                        MediaPlayerManager.getInstance().seek(SeekMode.ABSOLUTE, position);
                        return null;
                    }
                });
            task.execute();
        } else {
            MediaPlayerManager.getInstance().seek(SeekMode.ABSOLUTE, position);
        }
    }



}
