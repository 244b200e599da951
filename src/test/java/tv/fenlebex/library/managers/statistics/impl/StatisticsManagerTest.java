/*
 * Signs in, opens the Docs channel list and presses channel up 25 times, a second apart, then
 * waits two seconds. It then checks the middleware's statistics array for the reports.
 */
package tv.fenlebex.library.managers.statistics.impl;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;

/**
 * Watching channels is reported to the middleware's statistics, each channel watched as an
 * event of its own, once enough events are waiting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsManagerTest {

    @Test
    public void zappingReportsChannelsWatched() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Channels;wait:2000;tap:Docs;wait:2000");
            for (int i = 0; i < 25; i++) {
                app.steps("key:CHANNEL_UP;wait:1000");
            }
            app.run(2000);
            JsonArray statistics = app.middleware.data().array("statistics");
            // At least 20 of the 25 zaps must be reported, because events are sent only once
            // enough are waiting. The array's text is the failure message.
            assertTrue(statistics.toString(), statistics.size() >= 20);
            // ch-5 is one of the channels reached while zapping; profile 101 must appear in the
            // reports.
            assertTrue(statistics.toString().contains("\"channelUid\":\"ch-5\""));
            assertTrue(statistics.toString().contains("\"profile\":\"101\""));
        } finally {
            app.close();
        }
    }
}
