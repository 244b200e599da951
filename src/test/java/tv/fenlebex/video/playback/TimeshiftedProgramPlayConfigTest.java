/*
 * Drives the whole app through AppLauncher's step scripts: it signs in, starts collecting every
 * PLAYING player status from the event bus as "content type + uid", tunes News 24, then marks the
 * previous program of channel "1" as a timeshift recording. Opening that program's options with
 * DPAD_LEFT and INFO, then tapping Play, must leave that program as the last thing played. The
 * stub middleware's stream log must also show a request into channel 1's archive at the program's
 * start time.
 */
package tv.fenlebex.video.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;

/**
 * The program before the one on now, kept from the channel's catch-up, plays from its
 * options (info bar, left, info key, Play) out of the channel's archive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeshiftedProgramPlayConfigTest {

    @Test
    public void pastProgramPlaysFromItsOptions() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        // A copy-on-write list, so the test can read it while the bus listener appends to it.
        List<String> playing = new CopyOnWriteArrayList<>();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            // Registered only after sign-in, so statuses from earlier playback are never recorded;
            // the check reads the last entry anyway, so the live play of News 24 before it does
            // not matter.
            EventBus.getInstance().register((type, event) -> {
                // The cast holds because the listener is registered for PLAYER_STATUS_CHANGED
                // alone.
                PlayerStatusChangedEvent status = (PlayerStatusChangedEvent) event;
                if (status.getStatus() == PlayerAction.PLAYING) playing.add(status.getContentType() + " " + status.getContentUid());
            }, EventType.PLAYER_STATUS_CHANGED);
            app.steps("tap:Channels;wait:2000;tap:News 24;wait:2000");
            // the profile kept the previous program of News 24 from the catch-up
            Program past = ContentCategory.getInstance().getPreviousProgram("1");
            RecordingManager.getInstance().record(RecordingType.TIMESHIFT, past.getProgramId());

            app.steps("key:DPAD_LEFT;wait:1000;key:INFO;wait:3000");
            assertTrue(AppLauncher.texts().contains(past.getTitle()));
            app.steps("tap:Play;wait:5000");
            // For a previous program with id P7, the listener must last have stored "PROGRAM P7".
            assertEquals("PROGRAM " + past.getProgramId(), playing.get(playing.size() - 1));
            // The "1" in the path is the channel id passed to getPreviousProgram above; the
            // trailing "-" requires the log entry to continue past the start time.
            assertTrue(app.middleware.data().array("streamLog").toString().contains("/streams/1/" + past.getStartTime() + "-"));
        } finally {
            // In finally, so the app closes even when an assertion or step fails.
            app.close();
        }
    }
}
