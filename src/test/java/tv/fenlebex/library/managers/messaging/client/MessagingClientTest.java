/*
 * Signs in, then puts EAS messages addressed to this device into the middleware data's
 * pushMessages array and runs the app for 1.5 s after each, checking the texts on screen. A STATIC
 * alert whose window contains now is shown. A START LIVE alert is shown until a STOP LIVE with the
 * same alertId arrives. A second live alert long enough to arrive in parts must still be shown
 * whole.
 */
package tv.fenlebex.library.managers.messaging.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;

/** Emergency alerts pushed on the messaging stream show and hide as the messages say, a long one too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingClientTest {

    @Test
    public void pushedAlertsShowAndLiveAlertEndsWithItsStop() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            // Seconds since the epoch, so the static alert's window runs from one second ago to a
            // minute ahead.
            long now = System.currentTimeMillis() / 1000;
            push(app, "STATIC", 7, now - 1, now + 60, "Storm warning for the coast");
            app.run(1500);
            assertTrue(AppLauncher.texts().contains("Emergency alert"));
            assertTrue(AppLauncher.texts().contains("Storm warning for the coast"));

            // Live alerts carry no window (0 and 0); alert 8 stays up until the STOP LIVE for
            // alert 8 below.
            push(app, "START LIVE", 8, 0, 0, "Live address follows");
            app.run(1500);
            assertTrue(AppLauncher.texts().contains("Live address follows"));
            push(app, "STOP LIVE", 8, 0, 0, "");
            app.run(1500);
            assertFalse(AppLauncher.texts().contains("Live address follows"));

            // longer than one read of the stream, so it arrives in two parts
            String details = new String(new char[200]).replace("\0", "Leave the coast by the inland roads. ");
            // new char[200] is 200 NUL characters, each replaced by the 37-character sentence,
            // giving 7400 characters.
            push(app, "START LIVE", 9, 0, 0, details);
            app.run(1500);
            assertTrue(AppLauncher.texts().contains(details));
        } finally {
            app.close();
        }
    }

    /** Queues an EAS message for this device on the stand-in's messaging server. */
    private static void push(AppLauncher app, String type, long alertId, long start, long end, String text) {
        StubData data = app.middleware.data();
        JsonObject body = new JsonObject();
        body.addProperty("alertId", alertId);
        body.addProperty("alertEventType", type);
        body.addProperty("alertStartTime", start);
        body.addProperty("alertEndTime", end);
        body.addProperty("description", text);
        JsonObject message = new JsonObject();
        // The device's model name is the uid that addresses the message to this device.
        message.addProperty("deviceUid", DeviceManager.getInstance().getModelName());
        message.addProperty("type", "EasMessage");
        message.add("body", body);
        // The array is changed under the data object's lock, as the other tests do when they edit
        // this data.
        synchronized (data) {
            data.array("pushMessages").add(message);
        }
    }
}
