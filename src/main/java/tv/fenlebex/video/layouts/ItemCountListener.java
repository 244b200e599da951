package tv.fenlebex.video.layouts;

/**
 * Told by a loading adapter how many items one load added: 0 when there were none, -1 when the
 * load failed.
 */
public interface ItemCountListener {
    void onItemCountChanged(int count);
}
