package tv.fenlebex.video.contentoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.utils.helpers.PlayerLauncher;

/**
 * Recording actions: a program to come is recorded and deleted again, a second record of
 * it is refused with the app's record error, a recorded series is deleted with its episodes and
 * recorded again, and a full quota shows its message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramOptionsRecordingTest {

    @Test
    public void recordDeleteAndSeriesFromProgramOptions() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");

            // Music Hits can be recorded and has no catch-up: a program to come offers Record.
            Program program = upcoming("7", null);
            PlayerLauncher.openLiveChannel(program, app.current());
            app.run(2500);
            View record = AppLauncher.find("Record");
            app.step("tap:Record");
            app.run(1500);
            assertTrue(AppLauncher.texts().contains("Delete recording"));
            assertEquals(1, recordingsOf(app, program.getProgramId()).size());

            // The same program once more (the button pressed again): refused, nothing added.
            record.performClick();
            app.run(1500);
            assertTrue(AppLauncher.texts().contains("Record error"));
            assertEquals(1, recordingsOf(app, program.getProgramId()).size());
            app.steps("tap:OK;tap:Delete recording;wait:1500");
            assertTrue(AppLauncher.texts().contains("Record"));
            assertTrue(recordingsOf(app, program.getProgramId()).isEmpty());
            app.step("key:BACK");

            // Great Cities on Docs is recorded as a series: its episode offers to delete the series.
            Program episode = upcoming("5", "Great Cities");
            PlayerLauncher.openLiveChannel(episode, app.current());
            app.run(2500);
            app.steps("tap:Delete recorded series;wait:1500");
            assertTrue(recordingsOf(app, episode.getProgramId()).isEmpty());
            app.steps("tap:Record series;wait:1500");
            assertTrue(AppLauncher.texts().contains("Delete recorded series"));
            assertEquals("SERIES", recordingsOf(app, episode.getProgramId()).get(0).get("recordingType").getAsString());
            app.step("key:BACK");

            // No space left: the next program on Music Hits is refused with the quota message.
            synchronized (app.middleware.data()) {
                profile(app).getAsJsonObject("quota").addProperty("permanentHours", 0);
            }
            PlayerLauncher.openLiveChannel(program, app.current());
            app.run(2500);
            app.steps("tap:Record;wait:1500");
            assertTrue(AppLauncher.texts().contains("Record quota exceeded"));
            assertFalse(AppLauncher.texts().contains("Delete recording"));
        } finally {
            app.close();
        }
    }

    /** The first program on the channel that starts over 5 minutes from now, today or tomorrow, of that title (any when null). */
    static Program upcoming(String channelId, String title) throws Exception {
        for (int day = 0; day < 2; day++) {
            for (Program p : ContentCategory.getInstance().getPrograms(channelId, new Date(System.currentTimeMillis() + day * 86400000L))) {
                if (p.getStartTime() > System.currentTimeMillis() + 5 * 60000 && (title == null || title.equals(p.getTitle()))) return p;
            }
        }
        throw new AssertionError("No program to come on channel " + channelId);
    }

    /** The signed-in profile's (Alex's) recording entry in the stand-in. */
    static JsonObject profile(AppLauncher app) {
        return app.middleware.data().object("pvr").getAsJsonObject("profiles").getAsJsonObject("101");
    }

    static List<JsonObject> recordingsOf(AppLauncher app, String programId) {
        synchronized (app.middleware.data()) {
            List<JsonObject> recordings = StubData.objects(profile(app).getAsJsonArray("recordings"));
            recordings.removeIf(r -> !r.get("idProgram").getAsString().equals(programId));
            return recordings;
        }
    }
}
