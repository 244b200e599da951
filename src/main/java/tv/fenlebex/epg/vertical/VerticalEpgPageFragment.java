/*
 * Shows one page of a vertical programme guide as three side-by-side channel columns, each with a
 * header (logo and number) and a VerticalLayoutManager that lays out that channel's programmes. A
 * page number, taken from the fragment arguments in onStart or given through showPage, is turned
 * into a channel list by the VerticalEpgManager. fillChannelsForPage binds the headers and starts
 * one async programme request per column, and onAllEpgReceived lays all columns out together once
 * every column has reported. Focus entering the left or right arrow view turns the page, and a
 * focusable next-day label below the columns asks the manager for the following day. While
 * resumed, every column is refreshed once a minute.
 */
package tv.fenlebex.epg.vertical;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.epg.BaseEpgManager;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.LocalizationHelper;
import tv.fenlebex.utils.ManagerEventFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.video.playback.PlayConfig;
import tv.mult.fasternet.mobile.R;

public class VerticalEpgPageFragment extends ManagerEventFragment {

    /**
     * One manager per column, in column order; position i shows the channel at position i of the
     * current page's channel list. Its size is the number of reports onAllEpgReceived waits for.
     */
    private List<VerticalLayoutManager> verticalLayouts;

    /**
     * Header views for each column, kept parallel to verticalLayouts: first is the channel logo,
     * second the channel number.
     */
    private ArrayList<Pair<ImageView, ThemmedTextView>> channelViews;
    
    /**
     * Set from outside through setEpgManager, or looked up lazily from the parent in
     * getEpgManager.
     */
    private VerticalEpgManager epgManager;
    
    /**
     * Arrow views on either side of the columns; their focus listeners turn the page, not clicks.
     */
    private View pageLeft;
    private View pageRight;
    private View nextDayContainer;
    private TextView nextDayText;
    private View progressBar;
    
    private Handler handler;
    
    /**
     * Passed to applyLayout for every column; stays 1 unless the theme's epg-images value parses
     * as an integer.
     */
    private int epgImages = 1;
    
    /**
     * Page last requested; the arrow listeners step from it, and onAllEpgReceived reports it to
     * the manager.
     */
    private int currentPage;
    
    /**
     * Replaced with a fresh instance on each fillChannelsForPage call, so it serves both as the
     * count of columns that have reported and as a token: a callback holding an older instance
     * sees a different reference and drops its result.
     */
    private AtomicInteger receivedCount;
    
    /**
     * Column of the requested channel on the current page, or null when no channel id was given or
     * it is not on the page.
     */
    private Integer focusIndex;
    
    public void setEpgManager(VerticalEpgManager epgManager) {
        this.epgManager = epgManager;
    }
    
    /**
     * On restricted devices only the injected manager is returned, which may be null. Otherwise
     * the parent EpgFragment's manager is fetched once and cached; a missing or wrongly typed
     * parent or manager throws, so this must not run before the fragment sits inside an
     * EpgFragment.
     */
    public VerticalEpgManager getEpgManager() {

        if (DeviceHelper.isRestricted()) {
            return epgManager;
        }

        if (epgManager != null) {
            return epgManager;
        }
        
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof EpgFragment) {
            BaseEpgManager manager = ((EpgFragment) parentFragment).getEpgView();
            if (manager == null || !(manager instanceof VerticalEpgManager)) {
                throw new RuntimeException("Current epg manager is null or is not a VerticalEpgManager!");
            }
            epgManager = (VerticalEpgManager) manager;
            return epgManager;
        } else {
            throw new RuntimeException("Parent fragment is null or is not a EpgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // refreshRunnable posts through this handler; it is created here, so onResume and onPause
        // rely on the view having been created first.
        handler = new Handler(Looper.getMainLooper());
        
        View view = inflater.inflate(R.layout.fragment_epg_page, container, false);

        nextDayContainer = view.findViewById(R.id.epg_next_day_container);
        pageLeft = view.findViewById(R.id.epg_page_left);
        pageRight = view.findViewById(R.id.epg_page_right);
        progressBar = view.findViewById(R.id.epg_page_progressbar);
        nextDayText = (TextView) view.findViewById(R.id.next_day_text);

        ThemeHelper.applyTheme(nextDayContainer, ThemeConfig.create().setBackgroundColor("color-background-transparent-dark"));
        ThemeHelper.applyTheme(nextDayText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));

        LinearLayout epgLayout = (LinearLayout) view.findViewById(R.id.epg_linear_layout_container);
        // Both containers are cleared so that only the columns and headers built below remain,
        // keeping column positions aligned with header positions.
        epgLayout.removeAllViews();

        LinearLayout channelsLayout = (LinearLayout) view.findViewById(R.id.epg_channels_container);
        channelsLayout.removeAllViews();

        verticalLayouts = new ArrayList<VerticalLayoutManager>();
        channelViews = new ArrayList<Pair<ImageView, ThemmedTextView>>();

        // Exactly three columns are built; getListViewId maps indices 0 to 4, and the focus wiring
        // below treats index 0 as the first column and index 2 as the last.
        for (int i = 0; i < 3; i++) {

            // inflate the channel's EPG column and give it a fixed ID for focus navigation
            LinearLayout epgLinearLayout = (LinearLayout) inflater.inflate(R.layout.partial_layout_vertical_epg_linearlayout, epgLayout, false);
            epgLinearLayout.setId(getListViewId(i));
            
            // Left-to-right: column 0 moves left to the left arrow, column 2 moves right to the
            // right arrow, and the inner column chains to its neighbours. In RTL the same
            // neighbours are reached with the left and right keys swapped.
            if (!DeviceHelper.isRtl()) {
                if (i == 0) {
                    epgLinearLayout.setNextFocusLeftId(R.id.epg_page_left);
                    epgLinearLayout.setNextFocusRightId(getListViewId(i + 1));
                } else if (i == 2) {
                    epgLinearLayout.setNextFocusLeftId(getListViewId(i - 1));
                    epgLinearLayout.setNextFocusRightId(R.id.epg_page_right);
                } else {
                    epgLinearLayout.setNextFocusLeftId(getListViewId(i - 1));
                    epgLinearLayout.setNextFocusRightId(getListViewId(i + 1));
                }
            } else {
                if (i == 0) {
                    epgLinearLayout.setNextFocusRightId(R.id.epg_page_left);
                    epgLinearLayout.setNextFocusLeftId(getListViewId(i + 1));
                } else if (i == 2) {
                    epgLinearLayout.setNextFocusRightId(getListViewId(i - 1));
                    epgLinearLayout.setNextFocusLeftId(R.id.epg_page_right);
                } else {
                    epgLinearLayout.setNextFocusRightId(getListViewId(i - 1));
                    epgLinearLayout.setNextFocusLeftId(getListViewId(i + 1));
                }
            }


            // Parsed inside the loop, so it is re-read for every column; a missing or non-numeric
            // value is logged and leaves the previous value (1 at first) in place.
            try {
                epgImages = Integer.parseInt(ThemeManager.getInstance().getValue("epg-images", String.class));
            } catch (Exception e) {
                Logger.error(String.format("Exception while parsing theme value for %s : %s", "epg-images", e.getMessage()));
            }
            epgLayout.addView(epgLinearLayout);

            // A null current time from the manager is passed on as 0.
            long currentTimeInMillis = getEpgManager().getCurrentTime() != null ? getEpgManager().getCurrentTime().getTime() : 0;
            VerticalLayoutManager epgView = new VerticalLayoutManager(epgLinearLayout, (MainActivity) getActivity(), currentTimeInMillis);
            verticalLayouts.add(epgView);

            View channelHeader = inflater.inflate(R.layout.partial_layout_vertical_epg_channel_header, channelsLayout, false);

            ImageView channelImageView = (ImageView) channelHeader.findViewById(R.id.channel_image);
            ThemmedTextView channelNumberView = (ThemmedTextView) channelHeader.findViewById(R.id.channel_number);
            ThemeHelper.applyTheme(channelNumberView, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xl));

            Pair<ImageView, ThemmedTextView> headerPair = new Pair<ImageView, ThemmedTextView>(channelImageView, channelNumberView);
            channelViews.add(headerPair);
            channelsLayout.addView(channelHeader);
        }

        // Gaining focus on the left arrow turns the page backwards (forwards in RTL) and loads it.
        // If the manager returns no channels for the new page, nothing loads and focus stays on
        // the arrow, though currentPage has already changed.
        pageLeft.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                
                if (hasFocus) {
                    
                    if (!DeviceHelper.isRtl()) {
                        currentPage = getEpgManager().getPreviousPage(currentPage);
                    } else {
                        currentPage = getEpgManager().getNextPage(currentPage);
                    }
                    
                    loadPage(currentPage);
                }
            }
        });


        // Mirror of the left arrow: forwards in left-to-right layouts, backwards in RTL.
        pageRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if (!DeviceHelper.isRtl()) {
                        currentPage = getEpgManager().getNextPage(currentPage);
                    } else {
                        currentPage = getEpgManager().getPreviousPage(currentPage);
                    }
                    
                    loadPage(currentPage);
                }
            }
        });


        nextDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the next-day label hands over to the manager to show the following day.
                getEpgManager().showNextDay(true);
            }
        });

        nextDayText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The key code is mapped through RemoteKeyHandler before it is compared with the
                // D-pad codes.
                keyCode = RemoteKeyHandler.handleKey(keyCode);

                // Moving up picks the column with the largest getPassedCount and calls focusLast
                // on it; ties keep the earlier column and all-zero counts pick column 0. For
                // example counts 2, 4, 4 focus column 1.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    int index = 0;
                    int maxPassed = 0;
                    for (int i = 0; i < verticalLayouts.size(); i++) {
                        int passed = verticalLayouts.get(i).getPassedCount();
                        if (passed > maxPassed) {
                            index = i;
                            maxPassed = passed;
                        }
                    }
                    VerticalLayoutManager focusOn = verticalLayouts.get(index);
                    focusOn.focusLast();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    pageLeft.requestFocus();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    pageRight.requestFocus();
                }
                
                
                // Returning false leaves the event unconsumed, so default key handling still runs
                // after the focus changes above.
                return false;
            }
        });


        // When focused or selected, the label gets a dark translucent fill with a focus-coloured
        // stroke; in any other state it has no background.
        GradientDrawable roundedDrawable = new GradientDrawable();
        roundedDrawable.setColor(ThemeHelper.resolveColor("color-background-transparent-dark"));
        roundedDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width), ThemeHelper.resolveColor("color-focus"));
        StateListDrawable listdrawable = new StateListDrawable();
        listdrawable.addState(new int[]{android.R.attr.state_focused}, roundedDrawable);
        listdrawable.addState(new int[]{android.R.attr.state_selected}, roundedDrawable);
        listdrawable.addState(new int[]{}, null);
        ThemeHelper.applyBackgroundDrawable(nextDayText, listdrawable);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // Tells the parent the guide page is attached; a parent of another type is logged instead
        // of crashing.
        try {
            ((EpgFragment) getParentFragment()).onEpgLoaded();
        } catch (ClassCastException e) {
            Logger.error(VerticalEpgPageFragment.class.getSimpleName(), "Parent fragment should be instance of class EpgFragment", e);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Running it directly refreshes now and schedules the next run; onPause removes the
        // pending run so refreshes stop while paused.
        refreshRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onAccessGranted() {
        // Gaining access reloads every column, while losing it only refreshes them.
        for (VerticalLayoutManager vewLayoutManager : verticalLayouts) {
            vewLayoutManager.reload();
        }
    }

    @Override
    protected void onAccessRevoked() {
        for (VerticalLayoutManager vewLayoutManager : verticalLayouts) {
            vewLayoutManager.refresh();
        }
    }
    
    /**
     * Maps a column index to its fixed view id, used both as the column's id and as a focus
     * target; any index outside 0 to 4 throws.
     */
    private int getListViewId(int index) {
        switch (index) {
            case 0:
                return R.id.vertical_epg_listview_1;
            case 1:
                return R.id.vertical_epg_listview_2;
            case 2:
                return R.id.vertical_epg_listview_3;
            
            case 3:
                return R.id.vertical_epg_listview_4;
            case 4:
                return R.id.vertical_epg_listview_5;

            default:
                throw new IllegalArgumentException("invalid index: " + index);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();

        if (getArguments() != null) {
            // Defaults to page -1 when the argument is absent. currentPage is updated here.
            int page = getArguments().getInt("PAGE_ARGUMENT", -1);
            currentPage = page;
            String mChannelId = getArguments().getString("CURRENT_CHANNEL_ARGUMENT");
            
            fillChannelsForPage(page, mChannelId);
        }
    }

    /**
     * Resets to page 0 with no channel to focus.
     */
    public void showFirstPage() {
        showPage(0, null);
    }
    
    /**
     * Unlike loadPage, this records the page and can name a channel to focus.
     */
    public void showPage(int page, String channelId) {
        this.currentPage = page;
        fillChannelsForPage(currentPage, channelId);
    }
    
    private void loadPage(int page) {
        fillChannelsForPage(page, null);
    }

    /**
     * Returns the position of the channel with the given id in the page list, or null for a null
     * id or no match; the position equals the column index because columns follow list order.
     */
    private Integer findChannelIndex(List<Channel> channels, String channelId) {
        if (channelId != null) {
            int index = 0;
            for (Channel channel : channels) {
                if (channel.getId().equals(channelId)) {
                    return index;
                }
                index++;
            }
        }
        
        return null;
    }
    
    private void fillChannelsForPage(int page, final String channelId) {
        Logger.debug(VerticalEpgPageFragment.class.getSimpleName(), "fillChannelsForPage " + page + ", " + channelId);
        
        // A null or empty page leaves the current columns, headers, counter and focus target
        // untouched.
        final List<Channel> channels = getEpgManager().getChannelsForPage(page);
        if (channels == null || channels.isEmpty()) {
            return;
        }
        
        bindChannelHeaders(channels);

        final HashMap<VerticalLayoutManager, List<Program>> epgMap = new HashMap<VerticalLayoutManager, List<Program>>();
        
        // A new counter for every call; the pageCount copy is what the callbacks compare against,
        // so once another page is requested, late results of this one are ignored.
        receivedCount = new AtomicInteger();
        final AtomicInteger pageCount = receivedCount;
        progressBar.setVisibility(View.VISIBLE);
        
        focusIndex = findChannelIndex(channels, channelId);
        
        int index = 0;
        for (final VerticalLayoutManager manager : verticalLayouts) {
            // Columns past the end of the channel list are recorded as empty and counted at once,
            // so with two channels on the page the third column reports immediately and only two
            // requests run.
            if (index > channels.size() - 1) {
                epgMap.put(manager, null);
                onAllEpgReceived(epgMap);
            } else {
                final Channel channel = channels.get(index);
                new AsyncLibraryTask<List<Program>>(new AsyncWork<List<Program>>() {
                    public List<Program> run() throws Exception {
                        // Programmes are fetched for the manager's selected date as read when the
                        // work runs.
                        return ContentCategory.getInstance().getPrograms(channel.getId(), getEpgManager().getSelectedDate());
                    }
                }, new ResponseCallback<List<Program>>() {
                    
                    private void storePrograms(List<Program> result) {
                        if (pageCount != receivedCount) {
                            return;
                        }
                        epgMap.put(manager, result);
                        onAllEpgReceived(epgMap);
                    }
                    
                    @Override
                    public void onSuccess(List<Program> result) {
                        storePrograms(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed request is recorded as an empty column so the page still
                        // completes.
                        if (pageCount != receivedCount) {
                            return;
                        }
                        epgMap.put(manager, null);
                        onAllEpgReceived(epgMap);
                    }
                }).execute();
            }
    
            index++;
        }
    }

    private void onAllEpgReceived(HashMap<VerticalLayoutManager, List<Program>> epgMap) {
        // Each column reports here once per request generation; layout happens only on the report
        // that brings the count up to the number of columns.
        final int receivedResults = receivedCount.incrementAndGet();
        if (receivedResults == verticalLayouts.size()) {

            Logger.debug(VerticalEpgPageFragment.class.getSimpleName(), "All data received");

            int maxAvailableIndex = 0;
            int maxProgram = 0;
            int maxPassed = 0;
            int index = 0;
            int[] passedArray = new int[receivedResults];
            
            // maxProgram and maxPassed are taken only over columns with data, and
            // maxAvailableIndex ends as the last such column.
            for (VerticalLayoutManager manager : verticalLayouts) {
                final List<Program> result = epgMap.get(manager);
                manager.setPrograms(result);
                
                passedArray[index] = manager.getPassedProgramCount();
                
                if (result != null) {
                    
                    if (result.size() > maxProgram) {
                        maxProgram = result.size();
                    }
                    
                    if (passedArray[index] > maxPassed) {
                        maxPassed = passedArray[index];
                    }

                    maxAvailableIndex = index;
                }

                index++;
            }

            // Each column is shifted by how many fewer passed programmes it has than the column
            // with the most, lining up current programmes across columns. With passed counts 2, 5
            // and 3, maxPassed is 5 and the shifts are 3, 0 and 2.
            index = 0;
            for (VerticalLayoutManager manager : verticalLayouts) {
                int shiftBy = maxPassed - passedArray[index++];
                manager.applyLayout(epgImages, maxProgram, shiftBy);
            }

            // The label shows the day after the selected date; for days near today the short form
            // comes first, joined by a bold middle dot, and the HTML is rendered with
            // Html.fromHtml.
            if (isNextDayAllowed()) {
                Date nextDay = Clock.add(getEpgManager().getSelectedDate(), Calendar.DAY_OF_MONTH, 1);

                String nextDayLabel = LocalizationManager.getInstance().formatDateTime(nextDay, true);

                if (LocalizationHelper.isTodayOrAdjacentDay(nextDay)) {
                    nextDayLabel = String.format("%s <b>&middot;</b> %s", LocalizationManager.getInstance().formatDateTime(nextDay, false), nextDayLabel);
                }

                nextDayText.setText(Html.fromHtml(nextDayLabel));

                nextDayContainer.setVisibility(View.VISIBLE);
            } else {
                nextDayContainer.setVisibility(View.GONE);
            }

            // needFocus is set only when a page arrow holds focus, meaning the page was turned
            // from it; paging backwards picks the last column with data and paging forwards the
            // first.
            VerticalLayoutManager focusOn = null;
            boolean needFocus = false;

            if (pageLeft.hasFocus()) {
                focusOn = verticalLayouts.get(maxAvailableIndex);
                needFocus = true;
            } else if (pageRight.hasFocus()) {
                focusOn = verticalLayouts.get(0);
                needFocus = true;
            }

            // A channel found on this page overrides that choice; otherwise, on non-restricted
            // devices, the middle column is used, or column 0 when only the first column has data.
            // Without a turn from an arrow nothing is focused here; focusCurrentChannel covers
            // that case.
            if (focusIndex != null) {
                focusOn = verticalLayouts.get(focusIndex);
            } else if (!DeviceHelper.isRestricted()) {
                index = Math.min(1, maxAvailableIndex);
                focusOn = verticalLayouts.get(index);
            }

            if (focusOn != null && needFocus) {
                focusOn.requestItemFocus();
            }

            progressBar.setVisibility(View.GONE);

            // The manager is notified through the field directly, not through getEpgManager.
            epgManager.onPageLoaded(currentPage);
        }
    }
    
    private void bindChannelHeaders(List<Channel> channels) {
        
        int index = 0;
        for (final Pair<ImageView, ThemmedTextView> headerPair : channelViews) {
            // Headers beyond the page's channels are made invisible but keep their space, so the
            // remaining headers stay above their columns.
            if (index > channels.size() - 1) {
                headerPair.first.setVisibility(View.INVISIBLE);
                headerPair.second.setVisibility(View.INVISIBLE);
            } else {
                final Channel channel = channels.get(index);
                
                headerPair.second.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));
                headerPair.second.setVisibility(View.VISIBLE);
                
                // The logo loads asynchronously; a failed load hides it.
                channel.loadImage(headerPair.first, new ImageCallback() {
                    
                    @Override
                    public void onImageLoaded(BitmapDrawable drawable, ImageView imageView) {
                        if (imageView != null) {
                            imageView.setImageDrawable(drawable);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    @Override
                    public void onFailure(Throwable t) {
                        headerPair.first.setVisibility(View.INVISIBLE);
                    }
                });
                
                // Clicking a logo plays that channel in normal mode through MainActivity.
                headerPair.first.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).playChannel(channel.getId(), PlayConfig.PlayMode.NORMAL);
                    }
                });
            }
            
            index++;
        }
    }

    /**
     * Focuses an item in the column at index, unless a channel id given with the last page request
     * was found on the page, in which case that column wins. index must be a valid column index or
     * the list lookup throws.
     */
    public void focusCurrentChannel(final int index) {

        Logger.debug(VerticalEpgPageFragment.class.getSimpleName(), "Request focus on currently played channel with index " + index);

        VerticalLayoutManager manager = verticalLayouts.get(index);

        Logger.debug(VerticalEpgPageFragment.class.getSimpleName(), "Request focus on currently played channel on vertical layout manager " + manager);

        if (focusIndex != null) {
            manager = verticalLayouts.get(focusIndex);
        }

        manager.requestItemFocus();
    }
    
    private boolean isNextDayAllowed() {
        // The next-day label is offered unless the manager reports the selected day as the last
        // one.
        return !getEpgManager().isLastDay();
    }

    /**
     * Refreshes every column and re-posts itself on the main-looper handler every 60 seconds until
     * onPause removes it.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            for (VerticalLayoutManager manager : verticalLayouts) {
                manager.refresh();
            }

            handler.postDelayed(refreshRunnable, 60000L);
        }
    };
}
