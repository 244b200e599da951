/*
 * Turns item taps into single or double tap events. A first tap is held for the system double tap
 * timeout, and a second tap on an equal adapter item within that window fires a double tap
 * instead. The pending item is the state shared between the tap path and the delayed runnable, and
 * both guard it with this object's monitor.
 */
package tv.fenlebex.utils.clicks;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

import tv.fenlebex.utils.DeviceHelper;
import tv.mult.fasternet.mobile.R;

public abstract class DoubleTapClickHandler {
    private final boolean doubleTapEnabled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ItemClickListener listener;
    private Object pendingItem;

    protected DoubleTapClickHandler(ItemClickListener listener, boolean doublePressEnabled) {
        this.listener = listener;
        this.doubleTapEnabled = doublePressEnabled;
    }

    protected void dispatchClick(final Adapter adapter, final View view, final int position) {
        // Restricted devices and handlers with double tap disabled skip the delay and report every
        // tap at once.
        if (DeviceHelper.isRestricted() || !doubleTapEnabled) {
            listener.onSingleTap(view, position);
            return;
        }

        synchronized (this) {
            // Taps are matched by comparing adapter items with equals, not positions, so two
            // positions holding equal items also count as a double tap.
            if (pendingItem != null && pendingItem.equals(adapter.getItem(position))) {
                // Clearing the item makes the runnable that is still scheduled find null and skip
                // its single tap.
                pendingItem = null;
                listener.onDoubleTap(view, position);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DoubleTapClickHandler.this) {
                            if (pendingItem != null) {
                                pendingItem = null;

                                listener.onSingleTap(view, position);
                            }
                        }
                    }
                }, ViewConfiguration.getDoubleTapTimeout());
                // The item is stored after the runnable is posted, but the runnable cannot read it
                // before this lock is released.
                pendingItem = adapter.getItem(position);
            }
        }
    }

    protected static <T> T getTaggedSupport(View view) {
        if (view == null) {
            return null;
        }
        return (T) view.getTag(R.id.adapter_view_item_click_support);
    }
}
