/*
 * List adapter base that can page more data in either direction through loadPrevious and loadNext,
 * and reports how many items a load produced to an optional ItemCountListener.
 */
package tv.fenlebex.video.adapters;

import android.widget.BaseAdapter;

import tv.fenlebex.video.layouts.ItemCountListener;

public abstract class BaseLoadingAdapter extends BaseAdapter {
    protected ItemCountListener listener;

    public void setListener(ItemCountListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void reportCount(int count) {
        if (listener != null)
            listener.onItemCountChanged(count);
    }

    public abstract void loadPrevious();
    public abstract void loadNext();
}
