/*
 * Builds and maintains a horizontal program guide: a channel column on the left, a scrolling grid
 * of programs, an hour timeline, a line for the current time and lines around a selected hour.
 * createView must run first, because it creates the views, the handler and the scroll wiring that
 * every later method uses. loadEpg fetches the day's programs off the main thread, maps them to
 * channel rows and fills the grid. After that it scrolls both vertical lists to the channel given
 * by getChannelToShow. While the host is resumed, a repeating runnable keeps the time line and
 * past-hour state current, and event bus messages about parental lock, recordings and reminders
 * refresh the grid.
 */
package tv.fenlebex.epg.horizontal;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.epg.BaseEpgManager;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.epg.layouts.horizontal.ChannelListAdapter;
import tv.fenlebex.epg.layouts.horizontal.CurrentTimeLineView;
import tv.fenlebex.epg.layouts.horizontal.HorizontalProgramItem;
import tv.fenlebex.epg.layouts.horizontal.HorizontalTimelineRecyclerView;
import tv.fenlebex.epg.layouts.horizontal.ProgramsRecyclerView;
import tv.fenlebex.epg.layouts.horizontal.SelectedHourLinesView;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.RecordingEvent;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.mult.fasternet.mobile.R;

public class HorizontalEpgManager extends BaseEpgManager implements HorizontalScrollListener, HorizontalTimelineRecyclerView.HourSelectedListener, EventListener
{
/*
 * =============================================================================================
 * Constants & variables
 * =============================================================================================
 */
    private SelectedHourLinesView selectedHourLines;
    /**
     * Pixels per minute of airtime, set in loadEpg; the timeline, the grid and both line views all
     * share this scale.
     */
    private int minuteWidth;
    /**
     * Minutes of airtime that span the grid's visible width.
     */
    private float timelineScale;
    private RecyclerView channelsRecyclerView;
    private ProgramsRecyclerView programsRecyclerView;
    private CurrentTimeLineView currentTimeLine;
    private Handler handler;
    private HorizontalTimelineRecyclerView timelineRecyclerView;
    private HorizontalScrollView horizontalScrollView;
    private EventType [] observedEvents = {
        EventType.APPLICATION_DESTROYED,
        EventType.PARENTAL_UNLOCKED,
        EventType.PARENTAL_LOCKED,
        EventType.REMINDER_ADDED,
        EventType.REMINDER_REMOVED,
        EventType.RECORDING_STARTED,
        EventType.RECORDING_DELETED
    };
    private EpgFragment epgFragment;
    /**
     * Passed on to the program grid; stays at 1 when the theme value is missing or not a number.
     */
    private int imageCount = 1;

/*
 * =============================================================================================
 * Constructor
 * =============================================================================================
 */
    public HorizontalEpgManager(EpgFragment host)
    {
        super(host);
        epgFragment = host;
        // host.getActivity() must already be non-null when the manager is built.
        HorizontalProgramItem.loadResources(host.getActivity());
    }

/*
 * =============================================================================================
 * Methods
 * =============================================================================================
 */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        View rootView = inflater.inflate(R.layout.fragment_horizontal_epg, container, false);
        timelineRecyclerView = (HorizontalTimelineRecyclerView) rootView.findViewById(R.id.timeline_recyclerview);

        channelsRecyclerView = (RecyclerView) rootView.findViewById(R.id.channelsRecyclerView);
        channelsRecyclerView.setLayoutManager(new LinearLayoutManager(host.getActivity()));

        programsRecyclerView = (ProgramsRecyclerView) rootView.findViewById(R.id.programsRecyclerView);

        selectedHourLines = (SelectedHourLinesView) rootView.findViewById(R.id.selected_hour_lines);
        currentTimeLine = (CurrentTimeLineView) rootView.findViewById(R.id.current_time_line);
        horizontalScrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollView);

        timelineRecyclerView.setOnRequestHorizontalScrollListener(this);
        timelineRecyclerView.setOnHourSelectedListener(this);

        if(DeviceHelper.isRtl())
        {
            // The scroll container keeps left-to-right geometry under RTL, which the x offsets
            // computed here (scrollTo in onHourSelected) assume.
            horizontalScrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        handler = new Handler(Looper.getMainLooper());
        HorizontalProgramItem.refreshPurchasedState();
        HorizontalProgramItem.refreshRecordingState();

        // Mirrors vertical scrolling between the channel list and the program grid
        final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
        {
            // Set while this listener moves the other list, so the onScrolled raised by that
            // nested scrollBy is ignored and the two lists don't bounce the offset back and forth.
            boolean scrolling = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if(recyclerView.equals(programsRecyclerView) && !scrolling)
                {
                    scrolling = true;
                    channelsRecyclerView.scrollBy(dx, dy);
                }
                else if(recyclerView.equals(channelsRecyclerView)  && !scrolling)
                {
                    scrolling = true;
                    programsRecyclerView.scrollBy(dx, dy);
                }
                // Reset after every callback, so only the one nested echo is blocked and the next
                // real scroll is mirrored again.
                scrolling = false;
            }
        };
        programsRecyclerView.setOnScrollListener(onScrollListener);
        channelsRecyclerView.setOnScrollListener(onScrollListener);
        try
        {
            String imgCount = ThemeManager.getInstance().getValue("epg-images", String.class);
            // A parse failure is logged and imageCount keeps its previous value.
            imageCount = Integer.parseInt(imgCount);
        }
        catch (Exception e)
        {
            Logger.error(String.format("Exception while parsing theme value for %s : %s", "epg-images", e.getMessage()));
        }

        timelineScale = 195f;
        return rootView;
    }

    private void refreshOnHourBoundary() {
        long currentTimeMillis = System.currentTimeMillis();
        // Minute of the hour taken from epoch millis; the refresh runs every 30 seconds, so minute
        // 0 is usually seen once or twice per hour and the hour views are rebuilt then.
        int minuteOfHour = (int) ((currentTimeMillis/(1000*60)) % 60);
        if(minuteOfHour == 0) {
            timelineRecyclerView.scrollToCurrentHour();
            timelineRecyclerView.refreshAdapter();
            programsRecyclerView.onHourChanged();
        }
    }

    @Override
    public void onResume()
    {
        // Removing first keeps repeated resumes from stacking copies of the runnable; the first
        // run comes 3 s after resume.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 3000);
        EventBus.getInstance().register(this, true, observedEvents);
    }

    @Override
    public void onPause()
    {
        handler.removeCallbacks(refreshRunnable);
        EventBus.getInstance().unregister(this, observedEvents);
    }

    @Override
    public void onRefresh(boolean afterUpdate)
    {
        loadEpg();
    }
    @Override
    public void onViewLaidOut()
    {
        // Scrolls only when the grid already has rows, that is after programs were loaded.
        if(programsRecyclerView.getChildCount() > 0)
        {
            scrollToCurrentChannel();
        }
    }
    @Override
    public void onTimeChanged(int delta)
    {

    }

    @Override
    public void loadEpg()
    {
        // The host's view must exist, because its width sets the scale; without channels nothing
        // is loaded and only a warning is logged.
        if(host != null && host.getView() != null)
        {
            final List<Channel> channels = host.getChannelList();
            if(channels != null && channels.size() != 0)
            {
                final Date date = Clock.getStartOfDay(host.getSelectedDate());
                // Example: view width 1920 and channel column 360 give (1920 - 360) / 195 = 8 px
                // per minute, truncated to an int.
                minuteWidth = (int) ((host.getView().getWidth() - (int)host.getResources().getDimension(R.dimen.h_epg_channels_width)) / timelineScale);
                AsyncLibraryTask<Map<String, List<Program>>> loadProgramsTask = new AsyncLibraryTask<>(new AsyncWork<Map<String, List<Program>>>()
                {
                    public Map<String, List<Program>> run() throws Exception
                    {
                        return ContentCategory.getInstance().getProgramsByChannel(date);
                    }
                }, new ResponseCallback<Map<String, List<Program>>>()
                {
                    @Override
                    public void onSuccess(Map<String, List<Program>> programs)
                    {
                        handleResult(programs);
                    }
                    public void handleResult(Map<String, List<Program>> programs)
                    {
                        currentTimeLine.setVisibility(View.INVISIBLE);
                        // Clears any earlier hour selection before the new day's data is shown.
                        selectedHourLines.setSelectedHour(null);
                        timelineRecyclerView.clearSelectedHour();
                        selectedHourLines.setMinuteWidth(minuteWidth);
                        currentTimeLine.setMinuteWidth(minuteWidth);
                        channelsRecyclerView.setAdapter(new ChannelListAdapter(host.getActivity(), channels));
                        programsRecyclerView.setPrograms(
                                minuteWidth, host.getActivity(), groupProgramsByChannel(programs, channels), date,
                                epgFragment.getSelectedCategory().getId(), imageCount);

                        // The current-time line is shown, and the timeline moved to the current
                        // hour, only when the selected date is today; other dates leave the line
                        // invisible.
                        if (Clock.getToday().compareTo(date) == 0)
                        {
                            timelineRecyclerView.scrollToCurrentHour();
                            currentTimeLine.setVisibility(View.VISIBLE);
                        }
                        timelineRecyclerView.setMinuteWidth(minuteWidth);
                        timelineRecyclerView.setSelectedDate(date);
                        host.onEpgLoaded();
                        // Runs last, after the grid holds its rows, so the channel scroll lands on
                        // loaded content.
                        scrollToCurrentChannel();
                    }

                });
                loadProgramsTask.execute();
            }
            else
            {
                Logger.warn("HorizontalEPGManager", "channels null or size = 0!");
            }
        }

    }

    @Override
    public void scrollToCurrentChannel()
    {
        AsyncLibraryTask<Channel> getCurrentChannelTask = new AsyncLibraryTask<>(new AsyncWork<Channel>()
        {
            public Channel run() throws Exception
            {
                return getChannelToShow();
            }
        }, new ResponseCallback<Channel>()
        {
            @Override
            public void onSuccess(Channel value)
            {
                handleResult(value);
            }

            public void handleResult(Channel channel)
            {
                int currentIndex = 0;
                // Counts channels until the ids match: for list [A, B, C] and channel B the index
                // is 1; a channel not in the list gives 3, the list size.
                for (Channel c : host.getChannelList())
                {
                    if (!c.getId().equals(channel.getId()))
                        currentIndex++;
                    else
                        break;
                }

                scrollToChannel(currentIndex);
                if (DeviceHelper.isRestricted()) {
                    // On restricted devices the row also takes focus, so remote navigation starts
                    // from it.
                    programsRecyclerView.requestFocusAt(currentIndex);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.exception("HorizontalEPGManager", t);
            }
        });
        getCurrentChannelTask.execute();
    }

    /**
     * The host does not scroll the horizontal guide after a typed channel number, so it scrolls
     * here.
     */
    @Override
    public void onChannelNumberSelected(int channelNumber)
    {
        // The number must be stored before scrolling, since getChannelToShow reads it on the
        // worker thread.
        super.onChannelNumberSelected(channelNumber);
        scrollToCurrentChannel();
    }

    public void scrollToChannel(int currentIndex)
    {
        // Both lists scroll to the same position, so channel names stay aligned with their program
        // rows.
        channelsRecyclerView.scrollToPosition(currentIndex);
        programsRecyclerView.scrollToPosition(currentIndex);
    }

    /**
     * Keys are row positions in channels, not channel ids: for channels [X, Y] the result is {0:
     * programs of X, 1: programs of Y}, and a channel missing from epg maps to null.
     */
    public Map<Integer, List<Program>> groupProgramsByChannel(Map<String, List<Program>> epg, List<Channel> channels) {
        Map<Integer, List<Program>> programsByChannel = new HashMap<>(channels.size());
        int index = 0;
        for(Channel channel : channels) {
            List<Program> programList = epg.get(channel.getId());
            programsByChannel.put(index++, programList);
        }
        return programsByChannel;
    }

    /**
     * Reschedules itself every 30 seconds until onPause or APPLICATION_DESTROYED removes it from
     * the handler.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshOnHourBoundary();
            currentTimeLine.updatePosition(timelineRecyclerView.getListScrollX());
            timelineRecyclerView.updatePastState();
            handler.postDelayed(refreshRunnable, 30000);
        }
    };

    @Override
    public void onScrolled(int totalXScroll, int dx)
    {
        // Called from the timeline's scroll so the line views follow its horizontal offset; dx is
        // not read here.
        selectedHourLines.updateLinePositions(totalXScroll);
        currentTimeLine.updatePosition(totalXScroll);
    }


    public static boolean isFormatChanged(boolean isRtl)
    {
        // True when the device's RTL setting no longer matches the value passed in.
        return DeviceHelper.isRtl() != isRtl;
    }

    @Override
    public void onHourSelected(final int hour)
    {
        selectedHourLines.setSelectedHour(hour);
        selectedHourLines.updateLinePositions(timelineRecyclerView.getListScrollX());

        timelineRecyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Re-syncs the line views after the delayed scroll; the -10 is only passed as dx,
                // which onScrolled ignores.
                onScrolled(timelineRecyclerView.getListScrollX(), -10);
            }
        }, 250);
        horizontalScrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Centers the middle of the chosen hour: with hour 20, minuteWidth 8 and view
                // width 1560, 9600 - (780 - 240) = 9060, so the view center 9060 + 780 = 9840
                // equals 9600 + 240.
                horizontalScrollView.scrollTo((hour * 60 * minuteWidth) - (horizontalScrollView.getWidth()/2 - minuteWidth * 30), 0);
            }
        }, 250);

    }

    @Override
    public void onEvent(EventType eventType, Event data)
    {
        switch (eventType)
        {
            case PARENTAL_LOCKED:
            // No break after the parental cases: they redraw the grid and then fall into the
            // recording check and the refresh below.
            case PARENTAL_UNLOCKED:
                programsRecyclerView.getAdapter().notifyDataSetChanged();
            case RECORDING_STARTED:
                // A RecordingEvent whose type is not PROGRAM stops here without a refresh; any
                // other data continues into the refresh.
                if( (data instanceof RecordingEvent) && (((RecordingEvent)data).getRecordingType() != RecordingType.PROGRAM))
                    break;
            case RECORDING_DELETED:
            case REMINDER_ADDED:
            case REMINDER_REMOVED:
            {
                HorizontalProgramItem.refreshRecordingState();
                programsRecyclerView.getAdapter().notifyDataSetChanged();
                break;
            }
            case APPLICATION_DESTROYED:
                // Stops the periodic refresh even if onPause has not run.
                handler.removeCallbacks(refreshRunnable);
                break;
        }
    }

    public static int stepIndex(int id, boolean toRight)
    {
        // Moves one step right or left with no bounds check: stepIndex(5, false) is 4 and
        // stepIndex(0, false) is -1.
        return id + (toRight ? 1 : -1);
    }
}
