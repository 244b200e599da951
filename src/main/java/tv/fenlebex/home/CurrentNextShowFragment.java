/*
 * Shows a horizontal row of channel cards on the dashboard, filled from the user's favourite
 * channels or, when there are none, from the first four channels of the ALL list. onCreateView
 * builds the views with a placeholder adapter and starts loadChannels. Its callbacks call
 * showContent and setupSizeListener, which installs a sized adapter once the list knows its width
 * and starts refreshRunnable, rebinding rows every minute until onStop. Taps, long presses and
 * remote keys resolve a channel or program off the main thread and hand it to MainActivity or
 * PlayerLauncher. When DeviceHelper.isRestricted() is true, two arrows follow focus to show which
 * way more cards lie.
 */
package tv.fenlebex.home;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.home.epg.CurrentNextAdapter;
import tv.fenlebex.home.layouts.CurrentNextShowRecyclerView;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ManagerEventFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.callbacks.IndexCallback;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.layouts.recycler.ContentOptionsClickAdapter;
import tv.fenlebex.video.layouts.recycler.ContentOptionsDividerDecoration;
import tv.fenlebex.video.playback.PlayConfig;
import tv.mult.fasternet.mobile.R;

public class CurrentNextShowFragment extends ManagerEventFragment {

    private static final String TAG = "a";

    /**
     * Shown in place of the list when neither favourites nor the ALL list yield any channel.
     */
    private TextView emptyText;

    private ProgressBar progressBar;

    private CurrentNextShowRecyclerView recyclerView;

    private CurrentNextAdapter adapter;

    private View leftArrow;

    private View rightArrow;

    /**
     * Read once in onCreateView; it swaps which arrow means more cards ahead, left in
     * right-to-left layouts and right otherwise.
     */
    private boolean isRtl;

    private LinearLayoutManager layoutManager;

    /**
     * How many cards fill the row width: 2 on tablets, 3 otherwise. It drives the card width in
     * setupSizeListener and whether showContent shows arrows at all.
     */
    private int columnCount;

    /**
     * Main-looper handler; all delayed UI work and the refresh cycle are posted through it, so
     * stopRefreshing can cancel the cycle with one call.
     */
    private Handler handler;

    /**
     * Gap between cards in pixels, shared by the item decoration and the width arithmetic in
     * setupSizeListener so cards plus gaps add up to the row width.
     */
    private int dividerWidth;

    /**
     * List type the shown channels came from, FAVORITES or ALL; null until a load succeeds.
     * Play-data lookups use it to choose which channel list playback opens in.
     */
    private ChannelListType channelFilter;

    /**
     * Rebinds every row so the current and next program shown on each card follow the clock, then
     * reposts itself 60000 ms later, giving one cycle per minute until stopRefreshing removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Rebinding can lose the focused card, so its position is recorded, focus is parked on
            // the list, and 10 ms later focus is moved back to the same position.
            if (DeviceHelper.isRestricted()) {
                View child = recyclerView.getFocusedChild();
                if (child != null) {
                    recyclerView.requestFocus();
                    final int position = recyclerView.getChildPosition(child);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.requestFocusAt(position);
                        }
                    }, 10);
                }
            }
            adapter.notifyDataSetChanged();

            handler.postDelayed(refreshRunnable, 60000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tied to the main looper so work posted from async callbacks and listeners touches views
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        isRtl = DeviceHelper.isRtl();
        View rootView = inflater.inflate(R.layout.fragment_current_next_show, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        recyclerView = (CurrentNextShowRecyclerView) rootView.findViewById(R.id.current_next_show_recycler_view);
        leftArrow = rootView.findViewById(R.id.left_arrow_view);
        rightArrow = rootView.findViewById(R.id.right_arrow_view);
        emptyText = (TextView) rootView.findViewById(R.id.no_favourites_text);
        ThemeHelper.applyTheme(emptyText, ThemeConfig.create().setText(MessageKey.BEETV_DASHBOARD_NO_FAVOURITES).setTextColor("color-text-disabled"));

        // Only restricted devices show the arrows and get the focus and key listeners; elsewhere
        // the arrows are GONE so they take no space in the row.
        if (DeviceHelper.isRestricted()) {
            ThemeHelper.applyTheme(leftArrow, ThemeConfig.create().setImageRes(R.drawable.favourites_arrow_left));
            ThemeHelper.applyTheme(rightArrow, ThemeConfig.create().setImageRes(R.drawable.favourites_next_arrow_right));

            recyclerView.setOnElementSelectedListener(focusListener);
            recyclerView.setOnKeyEventPressed(keyListener);
        } else {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }

        recyclerView.addOnItemTouchListener(new ContentOptionsClickAdapter(getActivity().getBaseContext(), clickListener));

        // The cast relies on the parent being a LinearLayout, as DashboardFragment's container is;
        // the params come from it because inflate was given the container.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        Resources res = getResources();
        int marginHorizontal = layoutParams.leftMargin;
        layoutParams.height = res.getDimensionPixelSize(R.dimen.dashboard_current_next_container_height);

        // Restricted devices keep the margin from the layout and drop the padding; other devices
        // replace the margin with the dashboard content margin.
        if (DeviceHelper.isRestricted()) {
            rootView.setPadding(0, 0, 0, 0);
        } else {
            marginHorizontal = res.getDimensionPixelSize(R.dimen.dashboard_main_content_horizontal_margin);
        }

        // Placeholder with no items and a width of -1; setupSizeListener swaps in the real adapter
        // once the list's width is known.
        adapter = new CurrentNextAdapter(R.layout.fragment_current_next_show_item, null, -1);
        dividerWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ContentOptionsDividerDecoration(dividerWidth));

        // The same horizontal margin is used on both sides, a fixed top margin, and no bottom
        // margin.
        layoutParams.setMargins(marginHorizontal, res.getDimensionPixelSize(R.dimen.dashboard_top_widget_top_margin), marginHorizontal, 0);
        rootView.setLayoutParams(layoutParams);

        columnCount = DeviceHelper.isTabletDevice() ? 2 : 3;

        // Loading starts before the view is returned; its callbacks later use the views assigned
        // above.
        loadChannels();
        return rootView;
    }

    /**
     * onItemClick looks up the channel name and the id of the first channel list of the type being
     * shown (channelFilter), so playback opens inside that list. If the lookup fails, it plays by
     * channel id alone.
     */
    ContentOptionsClickAdapter.ClickListener clickListener = new ContentOptionsClickAdapter.ClickListener() {
        @Override
        public void onItemClick(View parent, int position) {
            final Channel playChannel = ((CurrentNextAdapter) recyclerView.getAdapter()).getItems().get(position);
            final String channelId = playChannel.getId();
            AsyncLibraryTask<Pair<String, Long>> loadPlayDataTask = new AsyncLibraryTask<>(
                    new AsyncWork<Pair<String, Long>>() {

                        @Override
                        public Pair<String, Long> run() throws Exception {
                            return loadPlayData();
                        }

                        public Pair<String, Long> loadPlayData() throws Exception {
                            String channelName = ContentManager.getInstance().getChannel(channelId).getName();

                            // channelFilter decides whether the favourites or the ALL category
                            // list is searched; the id of its first entry is the list playback
                            // opens in.
                            List<ChannelCategory> firstChannelList = ContentManager.getInstance().getCategories(channelFilter);
                            ChannelCategory firstChannel = firstChannelList.get(0);
                            Long channelListId = firstChannel.getId();
                            return new Pair<>(channelName, channelListId);
                        }
                    }, new ResponseCallback<Pair<String, Long>>() {
                @Override
                public void onSuccess(Pair<String, Long> playData) {
                    onPlayDataLoaded(playData);
                }

                public void onPlayDataLoaded(Pair<String, Long> playData) {
                    MainActivity activity = (MainActivity) getActivity();
                    // playData.second carries the channel list id found above.
                    activity.playChannelWithId(channelId, playData.second, null, PlayConfig.PlayMode.NORMAL);
                }

                @Override
                public void onFailure(Throwable error) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.playChannel(channelId, PlayConfig.PlayMode.NORMAL);
                }
            }
            );
            loadPlayDataTask.execute();
        }

        @Override
        public void onItemLongClick(View parent, int position) {
            // A long press skips play-data lookup and opens the channel's next program instead.
            final Channel channel = ((CurrentNextAdapter) recyclerView.getAdapter()).getItems().get(
                    position);
            final String channelId = channel.getId();
            AsyncLibraryTask<Program> programTask = new AsyncLibraryTask<>(
                    new AsyncWork<Program>() {

                        @Override
                        public Program run() throws Exception {
                            return loadProgram();
                        }

                        public Program loadProgram() throws Exception {
                            // Runs off the main thread, so the program query does not block the
                            // UI.
                            return ContentCategory.getInstance().getNextProgram(channelId);
                        }

                    }, new ResponseCallback<Program>() {
                @Override
                public void onSuccess(Program program) {
                    onProgramLoaded(program);
                }

                public void onProgramLoaded(Program program) {
                    // A null program means none is known; nothing is opened.
                    if (program != null) {
                        PlayerLauncher.openLiveChannel(program, getActivity());
                    }
                }
            }
            );
            programTask.execute();
        }
    };

    /**
     * Called with the focused card's index; the update is posted so arrow visibility changes run
     * on the main thread after the focus event.
     */
    private IndexCallback focusListener = new IndexCallback() {
        @Override
        public void onIndex(final int index) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // In a left-to-right layout, index 0 hides the left arrow and shows the right
                    // one, since nothing lies before the first card; a middle index shows both.
                    if (index == 0) {
                        leftArrow.setVisibility(isRtl ? View.VISIBLE : View.INVISIBLE);
                        rightArrow.setVisibility(!isRtl ? View.VISIBLE : View.INVISIBLE);
                    } else if (index == recyclerView.getAdapter().getItemCount() - 1) {
                        leftArrow.setVisibility(isRtl ? View.INVISIBLE : View.VISIBLE);
                        rightArrow.setVisibility(isRtl ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * onItem opens the given program directly. onIndex resolves play data the same way as
     * clickListener.onItemClick.
     */
    private ItemCallback<Program> keyListener = new ItemCallback<Program>() {
        @Override
        public void onItem(Program item, int position) {
            // The program carried by the key event is opened directly, with no lookup.
            PlayerLauncher.openLiveChannel(item, getActivity());
        }

        @Override
        public void onIndex(int position) {
            final Channel playChannel = ((CurrentNextAdapter) recyclerView.getAdapter()).getItems().get(position);
            final String channelId = playChannel.getId();
            AsyncLibraryTask<Pair<String, Long>> loadPlayDataTask = new AsyncLibraryTask<>(
                    new AsyncWork<Pair<String, Long>>() {

                        @Override
                        public Pair<String, Long> run() throws Exception {
                            return loadPlayData();
                        }

                        public Pair<String, Long> loadPlayData() throws Exception {
                            String channelName = ContentManager.getInstance().getChannel(channelId).getName();

                            List<ChannelCategory> firstChannelList = ContentManager.getInstance().getCategories(channelFilter);
                            ChannelCategory firstChannel = firstChannelList.get(0);
                            Long channelListId = firstChannel.getId();
                            return new Pair<>(channelName, channelListId);
                        }
                    }, new ResponseCallback<Pair<String, Long>>() {
                @Override
                public void onSuccess(Pair<String, Long> playData) {
                    onPlayDataLoaded(playData);
                }

                public void onPlayDataLoaded(Pair<String, Long> playData) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.playChannelWithId(channelId, playData.second, null, PlayConfig.PlayMode.NORMAL);
                }

                @Override
                public void onFailure(Throwable error) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.playChannel(channelId, PlayConfig.PlayMode.NORMAL);
                }
            }
            );
            loadPlayDataTask.execute();
        }

        @Override
        public void onReset() {
        }
    };

    /**
     * isShown picks the list or the empty text; the spinner is hidden either way, and count is the
     * number of cards to be shown.
     */
    private void showContent(boolean isShown, int count) {
        emptyText.setVisibility(isShown ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(isShown ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
        if (DeviceHelper.isRestricted()) {
            recyclerView.setFocusable(true);
            // Arrows appear only when cards overflow the row. On a phone (columnCount 3), count 3
            // hides both; count 4 shows just the forward arrow, right in left-to-right and left in
            // right-to-left, since focus starts at the first card.
            if (count <= columnCount) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else {
                leftArrow.setVisibility(isRtl ? View.VISIBLE : View.INVISIBLE);
                rightArrow.setVisibility(!isRtl ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the list and shows the spinner, then fetches favourites off the main thread; the
     * result decides which list fills the row.
     */
    private void loadChannels() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        AsyncLibraryTask<List<Channel>> favouriteChannelsTask = new AsyncLibraryTask<>(new AsyncWork<List<Channel>>() {
            @Override
            public List<Channel> run() throws Exception {
                return fetchChannels();
            }

            public List<Channel> fetchChannels() throws Exception {
                return ContentManager.getInstance().getFavorites();
            }
        }, new ResponseCallback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> channels) {
                onChannelsLoaded(channels);
            }

            public void onChannelsLoaded(final List<Channel> channels) {
                // The result can arrive after the fragment is detached, when its views and
                // activity are no longer usable.
                if (!isAdded()) {
                    return;
                }

                // With no favourites, a second task falls back to the channels of the ALL
                // category.
                if (channels.isEmpty()) {

                    AsyncLibraryTask<List<Channel>> allChannelsTask = new AsyncLibraryTask<>(new AsyncWork<List<Channel>>() {
                        @Override
                        public List<Channel> run() throws Exception {
                            return fetchAllChannels();
                        }

                        public List<Channel> fetchAllChannels() throws Exception {
                            // Picks the first category whose type is ALL, then loads that
                            // category's channels.
                            ChannelCategory allCHannels = CollectionUtils.find(ContentManager.getInstance().getCategories(), new Predicate<ChannelCategory>() {
                                @Override
                                public boolean test(ChannelCategory item) {
                                    return item.getType().equals(ChannelListType.ALL);
                                }
                            });
                            return ContentManager.getInstance().getChannels(allCHannels.getId(), true);
                        }
                    }, new ResponseCallback<List<Channel>>() {
                        @Override
                        public void onSuccess(List<Channel> allChannels) {
                            onAllChannelsLoaded(allChannels);
                        }

                        public void onAllChannelsLoaded(final List<Channel> allChannels) {
                            // Still no channels: the empty text is shown, and a count of 0 keeps
                            // both arrows hidden on restricted devices.
                            if (allChannels.isEmpty()) {
                                showContent(false, 0);
                            } else {
                                // At most four cards are shown: 10 channels give the first 4, 2
                                // channels give 2. subList is a view backed by allChannels.
                                List<Channel> visibleChannels = allChannels.subList(0, Math.min(4, allChannels.size()));
                                // Set before the cards appear, so clicks on them look up the ALL
                                // list.
                                channelFilter = ChannelListType.ALL;
                                showContent(true, visibleChannels.size());
                                setupSizeListener(visibleChannels);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // On failure, help entry 101 is shown with a centred target at the
                            // origin; showContent is not called, so the spinner stays visible and
                            // the list hidden.
                            HelpTarget tooltipTarget = new HelpTarget(0, 0, false, HelpTarget.Alignment.CENTER);
                            HelpUtils.showHelp((MainActivity) getActivity(), 101, tooltipTarget);
                        }
                    }
                    );
                    allChannelsTask.execute();
                } else {
                    // Favourites are shown in full, with no four-card cap.
                    channelFilter = ChannelListType.FAVORITES;
                    showContent(true, channels.size());
                    setupSizeListener(channels);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                HelpTarget tooltipTarget = new HelpTarget(0, 0, false, HelpTarget.Alignment.CENTER);
                HelpUtils.showHelp((MainActivity) getActivity(), 101, tooltipTarget);
            }
        }
        );
        favouriteChannelsTask.execute();
    }

    /**
     * Defers the real adapter until the list reports its size; every later size change rebuilds
     * the adapter and schedules another refresh.
     */
    private void setupSizeListener(final List<Channel> channels) {
        recyclerView.setOnSizeChangedListener(new RectCallback() {
            @Override
            public void onRect(int width, int height, int left, int top) {
                // Example: width 1000, dividerWidth 20, columnCount 3 give itemWidth (1000 - 40) /
                // 3 = 320 and totalWidth 1000. Width 1001 gives the same 320 and 1000, and the 1
                // px lost to integer division is added to the right arrow's width so the row stays
                // filled.
                int itemWidth = (width - dividerWidth * (columnCount - 1)) / columnCount;
                int totalWidth = (itemWidth * columnCount) + dividerWidth * (columnCount - 1);

                ViewGroup.LayoutParams params = rightArrow.getLayoutParams();
                params.width += recyclerView.getWidth() - totalWidth;
                rightArrow.setLayoutParams(params);

                // The real adapter carries the channels and the computed card width, replacing the
                // placeholder.
                adapter = new CurrentNextAdapter(R.layout.fragment_current_next_show_item, channels, itemWidth);
                recyclerView.setAdapter(adapter);
                // Set inside a layout pass that has already measured the placeholder, so the rows are laid out in the next one.
                handler.post(recyclerView::requestLayout);

                // The minute refresh cycle starts here the first time.
                handler.postDelayed(refreshRunnable, 60000);
            }
        });
    }

    @Override
    protected void onAccessGranted() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending refreshRunnable ends its self-reposting cycle; only
        // setupSizeListener posts it again, so refreshing resumes on the list's next size change.
        stopRefreshing();
    }

    private void stopRefreshing() {
        handler.removeCallbacks(refreshRunnable);
    }
}
