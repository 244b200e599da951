/*
 * Delays an emergency alert: when a Timer runs this task, the held alert body is wrapped in an
 * EasEvent and dispatched on the EventBus as EAS_MESSAGE.
 */
package tv.fenlebex.library.managers.messaging.client;

import java.util.TimerTask;

import tv.fenlebex.library.managers.events.impl.EasEvent;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.messaging.model2.EasMessageBody;

public class EasAlertTask extends TimerTask {

    EasMessageBody alert;

    public EasAlertTask(EasMessageBody message){
        alert = message;
    }

    @Override
    public void run() {

        EventBus.getInstance().dispatch(EventType.EAS_MESSAGE, new EasEvent(alert));
    }
}
