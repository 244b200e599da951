/*
 * Tests the event bus's delivery rules with Recorder listeners, which log each event type with the
 * kind of thread it arrived on. The first test checks that a type is delivered only to listeners
 * registered for it, once per listener, and no longer after unregistering. The second test checks
 * that a listener registered with the main-thread flag gets events from the dispatching thread
 * only when that is the main thread. Otherwise its event is posted to the main looper and dropped
 * if the listener is unregistered first.
 */
package tv.fenlebex.library.managers.events.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.fenlebex.library.managers.events.api.EventListener;

/** Every manager and screen hears of logins, refreshes and player changes through the bus. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * JUnit builds a new test object for each test method, so every test starts with an empty bus.
     */
    private final EventBus bus = new EventBus();

    /** Records "TYPE@main" or "TYPE@other" for each event it gets. */
    private static class Recorder implements EventListener {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void onEvent(EventType eventType, Event event) {
            // On a plain Thread, Looper.myLooper() is null, so any event delivered there is
            // recorded as "@other". The method is synchronized because a worker thread may add to
            // the list.
            got.add(eventType + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        }
    }

    @Test
    public void deliversOnlyRegisteredTypesOnceUntilUnregistered() {
        Recorder login = new Recorder();
        Recorder theme = new Recorder();
        bus.register(login, EventType.USER_LOGGED_IN);
        bus.register(login, EventType.USER_LOGGED_IN);     // again: still one delivery
        bus.register(theme, EventType.THEME_LOADED);

        bus.dispatch(EventType.USER_LOGGED_IN);
        // A single entry shows the duplicate registration was ignored, and "@main" shows the
        // dispatch ran inline on the test thread, which is the main looper thread under
        // Robolectric.
        assertEquals(List.of("USER_LOGGED_IN@main"), login.got);
        assertEquals(List.of(), theme.got);

        bus.unregister(login, EventType.USER_LOGGED_IN);
        bus.dispatch(EventType.USER_LOGGED_IN);
        bus.dispatch(EventType.THEME_LOADED);
        // The count stays at 1, so the unregistered listener got neither the second login event
        // nor the theme event.
        assertEquals(1, login.got.size());
        assertEquals(List.of("THEME_LOADED@main"), theme.got);
    }

    @Test
    public void mainThreadListenerGetsEventsOnMainLooperUnlessUnregisteredMeanwhile() throws Exception {
        Recorder ui = new Recorder();
        Recorder worker = new Recorder();
        EventType type = EventType.PLAYER_STATUS_CHANGED;
        // The true argument is the main-thread flag; worker, registered without it, is called on
        // whatever thread dispatches.
        bus.register(ui, true, type);
        bus.register(worker, type);

        bus.dispatch(type);                 // from the main thread: delivered at once
        assertEquals(List.of(type + "@main"), ui.got);
        dispatchOnOtherThread(type);        // from another thread: posted to the main looper
        assertEquals(List.of(type + "@main", type + "@other"), worker.got);
        // ui still holds one entry: its copy of the second event is waiting in the main looper's
        // queue.
        assertEquals(1, ui.got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(type + "@main", type + "@main"), ui.got);

        dispatchOnOtherThread(type);
        // The posted delivery is already queued but not yet run, and the assert below shows it is
        // skipped, so registration must be checked again when the task runs.
        bus.unregister(ui, type);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ui.got.size());
    }

    private void dispatchOnOtherThread(final EventType type) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                bus.dispatch(type);
            }
        });
        thread.start();
        // Joining makes the dispatch, and any inline delivery, finish before the test reads the
        // recorders.
        thread.join();
    }
}
