package tv.fenlebex.epg.vertical;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Date;
import java.util.List;

import tv.fenlebex.epg.BaseEpgManager;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.epg.layouts.vertical.VerticalProgramItem;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;

/**
 * Vertical EPG: the host's channel list is split into pages of three channels, and one
 * VerticalEpgPageFragment shows a page as three columns of programs for the selected day.
 */
public class VerticalEpgManager extends BaseEpgManager
{
    private static final int CHANNELS_PER_PAGE = 3;

    private final FragmentManager fragmentManager;
    private VerticalEpgPageFragment pageFragment;
    private View rootView;
    private int currentPage;
    /**
     * Column to focus once the page that holds the channel to show has loaded, or null.
     */
    private Integer focusColumn;

    public VerticalEpgManager(EpgFragment host, FragmentManager fragmentManager)
    {
        super(host);
        this.fragmentManager = fragmentManager;
        VerticalProgramItem.loadResources(host.getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        VerticalProgramItem.refreshRecordingsAndReminders();
        VerticalProgramItem.refreshPurchasableIds();

        rootView = new FrameLayout(inflater.getContext());
        rootView.setId(View.generateViewId());

        pageFragment = new VerticalEpgPageFragment();
        pageFragment.setEpgManager(this);
        Bundle args = new Bundle();
        args.putInt("PAGE_ARGUMENT", currentPage);
        pageFragment.setArguments(args);
        fragmentManager.beginTransaction().replace(rootView.getId(), pageFragment).commit();
        return rootView;
    }

    /**
     * The host removes this manager's view before pausing it when it switches to the other
     * orientation; the page fragment then goes too. A plain pause keeps it.
     */
    @Override
    public void onPause()
    {
        if (rootView != null && rootView.getParent() == null && pageFragment != null) {
            fragmentManager.beginTransaction().remove(pageFragment).commit();
            pageFragment = null;
        }
    }

    @Override
    public void onViewLaidOut()
    {
        if (isPageReady()) {
            pageFragment.focusCurrentChannel(0);
        }
    }

    @Override
    public void onTimeChanged(int delta)
    {
    }

    @Override
    public void onRefresh(boolean afterUpdate)
    {
        scrollToCurrentChannel();
    }

    /**
     * Loads the shown page again for the selected day.
     */
    @Override
    public void loadEpg()
    {
        showPage(currentPage, null);
    }

    /**
     * Shows the page of the channel to show (see getChannelToShow) and focuses its column; the
     * first page when the channel is not in the host's list.
     */
    @Override
    public void scrollToCurrentChannel()
    {
        new AsyncLibraryTask<Channel>(new AsyncWork<Channel>()
        {
            @Override
            public Channel run() throws Exception
            {
                return getChannelToShow();
            }
        }, new ResponseCallback<Channel>()
        {
            @Override
            public void onSuccess(Channel channel)
            {
                showChannel(channel);
            }

            @Override
            public void onFailure(Throwable t)
            {
                Logger.exception("VerticalEpgManager", t);
                showPage(0, null);
            }
        }).execute();
    }

    private void showChannel(Channel channel)
    {
        List<Channel> channels = host.getChannelList();
        int index = channels != null && channel != null ? indexOfChannel(channels, channel.getId()) : -1;
        if (index < 0) {
            showPage(0, null);
            return;
        }
        focusColumn = index % CHANNELS_PER_PAGE;
        showPage(index / CHANNELS_PER_PAGE, channel.getId());
    }

    private static int indexOfChannel(List<Channel> channels, String channelId)
    {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId().equals(channelId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The page fragment reads its arguments when it starts; once its view exists the page is
     * shown at once.
     */
    private void showPage(int page, String channelId)
    {
        currentPage = page;
        if (pageFragment == null) {
            return;
        }
        if (pageFragment.getArguments() != null) {
            pageFragment.getArguments().putInt("PAGE_ARGUMENT", page);
            pageFragment.getArguments().putString("CURRENT_CHANNEL_ARGUMENT", channelId);
        }
        if (isPageReady()) {
            pageFragment.showPage(page, channelId);
        }
    }

    private boolean isPageReady()
    {
        return pageFragment != null && pageFragment.getView() != null;
    }

    /**
     * Null when the selected day is not today, so no program counts as passed.
     */
    public Date getCurrentTime()
    {
        Date selectedDate = getSelectedDate();
        if (selectedDate != null && Clock.daysBetween(Clock.now(), selectedDate) != 0) {
            return null;
        }
        return Clock.now();
    }

    public Date getSelectedDate()
    {
        return host.getSelectedDate();
    }

    public boolean isLastDay()
    {
        return host.isLastDaySelected();
    }

    public void showNextDay(boolean forward)
    {
        host.switchDay(forward);
    }

    /**
     * The channels of the page, at most three; null when the host has no channels or the page
     * lies outside the list.
     */
    public List<Channel> getChannelsForPage(int page)
    {
        List<Channel> channels = host.getChannelList();
        int from = page * CHANNELS_PER_PAGE;
        if (channels == null || page < 0 || from >= channels.size()) {
            return null;
        }
        return channels.subList(from, Math.min(from + CHANNELS_PER_PAGE, channels.size()));
    }

    /**
     * Pages wrap around: after the last page comes the first.
     */
    public int getNextPage(int page)
    {
        int count = getPageCount();
        return count == 0 ? 0 : (page + 1) % count;
    }

    public int getPreviousPage(int page)
    {
        int count = getPageCount();
        return count == 0 ? 0 : (page - 1 + count) % count;
    }

    private int getPageCount()
    {
        List<Channel> channels = host.getChannelList();
        return channels == null ? 0 : (channels.size() + CHANNELS_PER_PAGE - 1) / CHANNELS_PER_PAGE;
    }

    /**
     * Focuses the column of the channel asked for by scrollToCurrentChannel, once its page is
     * shown.
     */
    public void onPageLoaded(int page)
    {
        currentPage = page;
        if (focusColumn != null && isPageReady()) {
            pageFragment.focusCurrentChannel(focusColumn);
            focusColumn = null;
        }
    }
}
