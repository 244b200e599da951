/*
 * Base activity that wraps its context with CalligraphyContextWrapper and, between onStart and
 * onStop, listens on the event bus for layout-direction changes. The latest RTL flag from those
 * events goes into one static field that every instance and subclass shares. The flag keeps its
 * last value after all activities have stopped.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.LayoutDirectionEvent;

public class AbstractFragmentActivity extends FragmentActivity implements EventListener {
    /**
     * Static, so it is shared by every activity built on this class; it is false until the first
     * LAYOUT_DIRECTION_CHANGED event and then holds that event's isRtl value.
     */
    private static Boolean layoutDirectionChanged = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap happens before the base context is attached, so every view the activity
        // inflates resolves through CalligraphyContextWrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getInstance().register(this, true, EventType.LAYOUT_DIRECTION_CHANGED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on stop means a stopped activity no longer writes the shared flag; other
        // started activities still do.
        EventBus.getInstance().unregister(this, EventType.LAYOUT_DIRECTION_CHANGED);
    }

    /**
     * Returns the last isRtl value received, not whether a change happened; false before any
     * event.
     */
    public static Boolean isLayoutDirectionChanged() {
        return layoutDirectionChanged;
    }

    @Override
    public void onEvent(EventType eventName, Event event) {
        if (eventName == EventType.LAYOUT_DIRECTION_CHANGED) {
            // The cast assumes the bus delivers a LayoutDirectionEvent for this event type.
            LayoutDirectionEvent layoutDirectionEvent = (LayoutDirectionEvent) event;
            layoutDirectionChanged = layoutDirectionEvent.isRtl();
        }
    }
}
