/*
 * Checks that a system time zone change reaches the running app and changes how it formats times.
 * The test signs in and then listens for SYSTEM_TIME_CHANGED on the shared event bus. It formats
 * one fixed instant, switches the default zone and sends the zone-change broadcast. It then
 * expects the event first and a different formatted time.
 */
package tv.fenlebex.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

/** The main screen passes the system's time zone change on, and the app shows times in the new zone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeReceiverTest {

    @Test
    public void timeZoneChangeReachesTheApp() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            List<EventType> events = new ArrayList<>();
            // The listener only records event types, so any SYSTEM_TIME_CHANGED delivery lands in
            // the list in arrival order.
            EventBus.getInstance().register((type, event) -> events.add(type), EventType.SYSTEM_TIME_CHANGED);

            Date instant = new Date(1800000000000L);
            String before = LocalizationManager.getInstance().formatTime(instant);
            // The new zone always has a different raw offset from the current one: a zero offset
            // switches to Asia/Kolkata, any other offset switches to UTC.
            TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() == 0 ? "Asia/Kolkata" : "UTC"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            app.run(500);
            // If no event arrived, get(0) throws, which also fails the test.
            assertEquals(EventType.SYSTEM_TIME_CHANGED, events.get(0));
            assertNotEquals(before, LocalizationManager.getInstance().formatTime(instant)); // times show in the new zone
        } finally {
            // Closing in finally ends the app even when an assertion fails.
            app.close();
        }
    }
}
