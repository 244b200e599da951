/*
 * Each recording refusal is checked twice: once through RecordingManager, expecting its exception,
 * and once by sending the same request straight to the middleware with RestApiClient, expecting
 * the middleware's own error code. The step order matters. The program recorded first is where the
 * later search for an unrecorded program starts. The quota is set to zero only at the end, so the
 * earlier recordings and the series save are not refused. upcoming picks the programs, while url
 * and refusal build and send the direct requests for profile 101.
 */
package tv.fenlebex.library.managers.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingAlreadySetException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotAllowedException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;

/**
 * The rules recordings rest on, in the app and in the stand-in alike: a program is recorded once,
 * a channel without recording records nothing, a recording is stopped once, a used-up quota
 * refuses programs and series, and deleting a series deletes its episodes but not one saved before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingManagerTest {

    /**
     * All steps share one signed-in app and the recording state each step leaves behind.
     */
    @Test
    public void refusalsAndSeriesDeletion() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            RecordingManager recordings = RecordingManager.getInstance();

            // An unrecorded upcoming program on channel 7 one day ahead is recorded once, and a
            // second try must be refused.
            Program program = upcoming("7", 1);
            recordings.record(RecordingType.PROGRAM, program.getProgramId());
            try {
                recordings.record(RecordingType.PROGRAM, program.getProgramId());
                fail("recorded twice");
            } catch (RecordingAlreadySetException expected) {
            }
            // The middleware itself refuses the duplicate with code 61.
            assertEquals(61, refusal("local.RECORDINGS_URL", "PR", program));

            Program radio = upcoming("8", 1);
            try {
                // Channel 8 does not allow recording, so the manager refuses, and the middleware
                // gives the same code 61 below.
                recordings.record(RecordingType.PROGRAM, radio.getProgramId());
                fail("recorded on a channel without recording");
            } catch (RecordingNotAllowedException expected) {
            }
            assertEquals(61, refusal("local.RECORDINGS_URL", "PR", radio));

            // Alex's instant recording of News 24 is stopped; a stopped one cannot be stopped again.
            RecordingItem instant = recordings.getActiveRecordings("1").get(0);
            // Stopping the active recording on channel 1 leaves none active there and sets an end
            // no later than now.
            recordings.stopRecording(instant.getRecordingId());
            assertTrue(recordings.getActiveRecordings("1").isEmpty());
            assertFalse(recordings.getRecording(instant.getRecordingId()).getEnd().after(new Date()));
            try {
                // Sends a second stop request directly to the middleware, with the recording id
                // put into the URL template, and expects error code 61.
                RestApiClient.getInstance().put(url("local.STOP_RECORDING_URL").replace("{recordingId}", instant.getRecordingId()));
                fail("stopped twice");
            } catch (RestApiException e) {
                assertEquals(61, e.getErrors().get(0).getErrorCode());
            }

            // Alex's recorded series: one of its recorded episodes is saved, then the series is deleted.
            Program episode = upcoming("5", 2);
            String seriesId = episode.getSeriesInfo().getSeriesId();
            // Takes the first recording of the episode's series on channel 5, which must already
            // have ended, and saves it before the series is deleted.
            RecordingItem recorded = recordings.getSeriesRecording(seriesId, "5").getRecordings().get(0);
            assertTrue(recorded.getEnd().before(new Date()));
            recordings.saveEpisode(recorded.getRecordingId());
            recordings.deleteRecordedSeries(seriesId, "5");
            assertFalse(recordings.isSeriesRecorded(seriesId, "5"));
            // After the deletion, no recording left carries the series id, and the saved episode
            // remains as a plain program recording.
            for (RecordingItem r : recordings.getRecordings()) assertFalse(seriesId.equals(r.getSeriesUid()));
            assertEquals(RecordingType.PROGRAM, recordings.getRecording(recorded.getRecordingId()).getType());

            // The quota belongs to profile 101, and both hour budgets are set to zero under the
            // data lock.
            JsonObject quota = app.middleware.data().object("pvr").getAsJsonObject("profiles").getAsJsonObject("101").getAsJsonObject("quota");
            synchronized (app.middleware.data()) {
                quota.addProperty("permanentHours", 0);
                quota.addProperty("seriesHours", 0);
            }
            // Walks forward from the program recorded first until it reaches one not yet recorded,
            // so the refusal below comes from the quota and not from a duplicate.
            Program next = ContentCategory.getInstance().getNextProgram(program.getProgramId());
            while (recordings.isRecorded(next.getProgramId())) next = ContentCategory.getInstance().getNextProgram(next.getProgramId());
            try {
                recordings.record(RecordingType.PROGRAM, next.getProgramId());
                fail("recorded with no space left");
            } catch (QuotaExceededException expected) {
            }
            // The middleware answers with code 159 both for a program and, with no recording type,
            // for a series.
            assertEquals(159, refusal("local.RECORDINGS_URL", "PR", next));
            assertEquals(159, refusal("local.SERIES_RECORDINGS_URL", null, episode));
        } finally {
            app.close();
        }
    }

    /** A program not recorded yet, that many days ahead (on Docs an episode of Great Cities). */
    private static Program upcoming(String channelId, int days) throws Exception {
        // The long literal makes the multiplication long. For days = 2 the date is 172,800,000 ms
        // from now.
        for (Program p : ContentCategory.getInstance().getPrograms(channelId, new Date(System.currentTimeMillis() + days * 86400000L))) {
            // Returns the first upcoming unrecorded program on the channel. On channel 5 the
            // program must also belong to a series.
            if (p.isUpcoming() && !RecordingManager.getInstance().isRecorded(p.getProgramId()) && (!channelId.equals("5") || p.getSeriesInfo() != null)) return p;
        }
        // Fails the test when the channel has no such program that day.
        throw new AssertionError("No program to record on channel " + channelId);
    }

    /** The signed-in profile's (Alex's) address of that configuration key. */
    private static String url(String key) {
        ConfigurationStore config = ConfigurationManager.getInstance();
        // Joins the middleware address and the configured path, then fills the region with 1 and
        // the user with 101.
        return (config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get(key, String.class)).replace("{regionId}", "1").replace("{userId}", "101");
    }

    /** The error code with which the stand-in itself refuses to record the program (a series when type is null). */
    private static int refusal(String key, String type, Program program) throws Exception {
        RequestParams params = new RequestParams();
        // Leaving out recording_type makes the post a series request.
        if (type != null) params.add("recording_type", type);
        params.add("program_id", program.getProgramId());
        params.add("channel_id", program.getChannelId());
        try {
            RestApiClient.getInstance().post(url(key), params);
        } catch (RestApiException e) {
            assertNotNull(e.getErrors());
            // Returns the first error's code, so only that first error is compared.
            return e.getErrors().get(0).getErrorCode();
        }
        // Reaching this point means the middleware accepted the request, which fails the test.
        throw new AssertionError("The stand-in recorded " + program.getProgramId());
    }
}
