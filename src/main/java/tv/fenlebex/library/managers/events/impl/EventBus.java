package tv.fenlebex.library.managers.events.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.events.api.EventListener;

/**
 * Process-wide event bus. A listener gets only the event types it is registered for, until it
 * unregisters them. A listener registered with onMainThread true gets its events on the main
 * thread: an event dispatched on another thread is posted to the main looper, and one dispatched
 * on the main thread is delivered at once. Every other listener is called on the dispatching
 * thread before dispatch returns, and an exception it throws reaches the dispatcher.
 */
public class EventBus {

	private static EventBus instance;

	private final Map<EventType, List<Registration>> registrations = new EnumMap<EventType, List<Registration>>(EventType.class);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized EventBus getInstance() {
		if (instance == null) {
			instance = new EventBus();
		}
		return instance;
	}

	public void register(EventListener listener, EventType... eventTypes) {
		register(listener, false, eventTypes);
	}

	/**
	 * Registering a listener again for a type it already has changes nothing.
	 */
	public synchronized void register(EventListener listener, boolean onMainThread, EventType... eventTypes) {
		for (EventType eventType : eventTypes) {
			List<Registration> list = registrations.get(eventType);
			if (list == null) {
				list = new ArrayList<Registration>();
				registrations.put(eventType, list);
			}
			if (find(eventType, listener) == null) {
				list.add(new Registration(listener, onMainThread));
			}
		}
	}

	public synchronized void unregister(EventListener listener, EventType... eventTypes) {
		for (EventType eventType : eventTypes) {
			Registration registration = find(eventType, listener);
			if (registration != null) {
				registrations.get(eventType).remove(registration);
			}
		}
	}

	public void dispatch(EventType eventType) {
		dispatch(eventType, null);
	}

	public void dispatch(final EventType eventType, final Event event) {
		List<Registration> receivers;
		synchronized (this) {
			List<Registration> list = registrations.get(eventType);
			if (list == null) {
				return;
			}
			receivers = new ArrayList<Registration>(list);
		}
		boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
		for (final Registration registration : receivers) {
			if (registration.onMainThread && !onMainThread) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A listener that unregistered while the event waited does not get it.
						if (isRegistered(eventType, registration)) {
							registration.listener.onEvent(eventType, event);
						}
					}
				});
			} else {
				registration.listener.onEvent(eventType, event);
			}
		}
	}

	private synchronized boolean isRegistered(EventType eventType, Registration registration) {
		return registrations.get(eventType).contains(registration);
	}

	private Registration find(EventType eventType, EventListener listener) {
		List<Registration> list = registrations.get(eventType);
		if (list != null) {
			for (Registration registration : list) {
				if (registration.listener == listener) {
					return registration;
				}
			}
		}
		return null;
	}

	private static class Registration {
		final EventListener listener;
		final boolean onMainThread;

		Registration(EventListener listener, boolean onMainThread) {
			this.listener = listener;
			this.onMainThread = onMainThread;
		}
	}
}
