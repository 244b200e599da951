/*
 * Fragment that listens on the EventBus for parental-lock, reminder and recording events while
 * resumed and maps them to two hooks. Registration in onResume and removal in onPause use the same
 * event array, so the listener is registered only between those two calls.
 */
package tv.fenlebex.utils;

import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;

public abstract class ManagerEventFragment extends AbstractFragment {

	private EventType[] observedEvents = {
		EventType.PARENTAL_UNLOCKED,
		EventType.PARENTAL_LOCKED,
		EventType.REMINDER_ADDED,
		EventType.REMINDER_REMOVED,
		EventType.RECORDING_STARTED,
		EventType.RECORDING_DELETED
	};

	private EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(EventType eventType, Event eventPayload) {
			// Both parental events, locked and unlocked, call onAccessGranted; every reminder and
			// recording event calls onAccessRevoked.
			if (eventType == EventType.PARENTAL_UNLOCKED || eventType == EventType.PARENTAL_LOCKED) {
				onAccessGranted();
			} else {
				onAccessRevoked();
			}
		}
	};

	/**
	 * Empty by default, so subclasses that do not react to reminder or recording events need not
	 * override it.
	 */
	protected void onAccessRevoked() {
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getInstance().register(eventListener, true, observedEvents);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().unregister(eventListener, observedEvents);
	}

	protected abstract void onAccessGranted();

}
