/*
 * Signs in, finds the first News 24 program that starts more than six minutes from now, opens it
 * live and sets a reminder, then checks that the reminder alarm is scheduled five minutes before
 * the program starts. Firing that alarm by hand raises a notification whose title and text are
 * checked. Its "Play on Living room" action makes the app queue a channel-change push message for
 * the set-top box in the stub middleware. Tapping the notification itself plays the channel on
 * this device.
 */
package tv.fenlebex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.utils.helpers.PlayerLauncher;

/** A reminder raises a notification at its alarm, whose actions play the channel here or on another device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidNotificatorTest {

    @Test
    public void reminderAlarmRaisesNotificationWithPlayActions() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            Program program = null; // the next program on News 24 that starts after the profile's 5 minutes of notice
            // Walks forward one day at a time (86400000 ms) and stops as soon as a program is
            // found.
            for (long day = 0; program == null; day++) {
                for (Program p : ContentCategory.getInstance().getPrograms("1", new Date(System.currentTimeMillis() + day * 86400000L))) {
                    // The six minutes leave at least one minute between now and the alarm at start
                    // minus five minutes. For example, a start at now + 10 min gives an alarm at
                    // now + 5 min. The null check keeps the first match in the day's list rather
                    // than the last.
                    if (program == null && p.getStartTime() > System.currentTimeMillis() + 6 * 60000) program = p;
                }
            }
            PlayerLauncher.openLiveChannel(program, app.current());
            app.steps("wait:4000;tap:Set reminder;wait:2000");

            ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
            // Five minutes of notice is 300000 ms before the start time.
            assertEquals(program.getStartTime() - 5 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
            // Peek leaves the alarm scheduled, while get removes it. Sending its PendingIntent
            // acts as though the alarm had gone off.
            alarms.getNextScheduledAlarm().operation.send(); // the alarm's time has come
            app.run(2000);
            Notification notification = AppLauncher.notifications().get(0);
            assertEquals(program.getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("On News 24 in 5 min", notification.extras.getString(Notification.EXTRA_TEXT));

            app.steps("notification:Play on Living room;wait:2000"); // the set-top box is told to change to the channel
            JsonObject command = app.middleware.data().array("pushMessages").get(0).getAsJsonObject();
            assertEquals("STB-LIVINGROOM-01", command.get("deviceUid").getAsString());
            // The command goes to channel "1" (News 24) with the argument "true". The body is
            // compared as compact JSON text.
            assertEquals("{\"command\":\"live-channel-change\",\"arguments\":[\"1\",\"true\"]}", command.get("body").toString());

            // The notification is found by its title, which is the program's title.
            app.steps("notification:" + program.getTitle() + ";wait:3000"); // the notification itself plays the channel here
            assertEquals("1", app.current().getIntent().getStringExtra("START_CHANNEL_PLAYOUT_CHANNEL_ID"));
        } finally {
            app.close();
        }
    }
}
