package tv.fenlebex.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Epg manager class
 * responsible for initializing, displaying and updating the epg data
 */
public abstract class BaseEpgManager
{
    protected final EpgFragment host;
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
}
