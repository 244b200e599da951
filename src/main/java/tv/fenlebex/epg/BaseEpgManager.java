package tv.fenlebex.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.impl.ContentManager;

/**
 * Epg manager class
 * responsible for initializing, displaying and updating the epg data
 */
public abstract class BaseEpgManager
{
    protected final EpgFragment host;
    /**
     * Channel number typed on the remote, or null. The guide then shows that channel instead of
     * the playing one.
     */
    private Integer selectedChannelNumber;
/*
 * =============================================================================================
 * Constructor
 * =============================================================================================
 */
    public BaseEpgManager(EpgFragment host) {
        this.host = host;
    }

/*
 * =============================================================================================
 * Methods
 * =============================================================================================
 */
    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public abstract void onViewLaidOut();

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Called by the host when the displayed time shifts. Implementations may ignore it.
     */
    public abstract void onTimeChanged(int delta);

    public abstract void onRefresh(boolean afterUpdate);

    /**
     * fetches data and loads epg
     */
    public abstract void loadEpg();

    /**
     * scroll to the current playing channel
     */
    public abstract void scrollToCurrentChannel();

    /**
     * A channel number was typed on the remote: later scrolls to the current channel go to it.
     */
    public void onChannelNumberSelected(int channelNumber) {
        selectedChannelNumber = channelNumber;
    }

    /**
     * Runs off the main thread: the channel typed by number, else the playing channel.
     */
    protected Channel getChannelToShow() throws Exception {
        if (selectedChannelNumber != null) {
            return ContentManager.getInstance().getChannelByNumber(selectedChannelNumber);
        }
        return ContentManager.getInstance().getCurrentChannel();
    }
}
