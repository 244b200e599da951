package tv.fenlebex.epg.horizontal;

/**
 * Interface which forwards the events from the list scroll of the timeline recycler view
 */
public interface HorizontalScrollListener
{
    /**
     * totalXScroll is the timeline's absolute horizontal offset, and dx is the latest step.
     */
    void onScrolled(int totalXScroll, int dx);
}
