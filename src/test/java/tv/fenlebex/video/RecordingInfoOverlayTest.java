/*
 * Plays a recording from My Content and then deletes it from the info panel while it is playing,
 * logging PLAYING player events as "type uid". The recording is read from the middleware data: the
 * second pvr recording of profile 101, whose title is the text the step script taps. The test
 * checks that the last playing entry is that RECORDING id and that the stream log holds a channel
 * 7 archive URL. After the deletion, the last entry must be CHANNEL 7 and the channel's name must
 * be shown.
 */
package tv.fenlebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;

/**
 * A recording from My Content plays from its channel's archive; deleting it while it plays
 * returns to its channel live.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingInfoOverlayTest {

    @Test
    public void recordingPlaysAndItsDeletionGoesLive() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        List<String> playing = new CopyOnWriteArrayList<>();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            EventBus.getInstance().register((type, event) -> {
                PlayerStatusChangedEvent status = (PlayerStatusChangedEvent) event;
                if (status.getStatus() == PlayerAction.PLAYING) playing.add(status.getContentType() + " " + status.getContentUid());
            }, EventType.PLAYER_STATUS_CHANGED);

            // the profile's second recording: a program of Music Hits that ended hours ago
            JsonObject recording = app.middleware.data().object("pvr").getAsJsonObject("profiles").getAsJsonObject("101")
                    .getAsJsonArray("recordings").get(1).getAsJsonObject();
            String title = recording.get("title").getAsString();
            // The title is concatenated into the script, so the tap finds the recording by its
            // shown text.
            app.steps("tap:My content;wait:3000;tap:Recorded;wait:2000;tap:" + title + ";wait:3000;tap:Play;wait:3000");
            assertEquals("RECORDING " + recording.get("idRecording").getAsString(), playing.get(playing.size() - 1));
            assertTrue(AppLauncher.texts().contains(title));
            // The regex needs two digit runs joined by a dash before ".m3u8" under "/streams/7/",
            // for example "/streams/7/1000-2000.m3u8"; the outer ".*" let that match sit anywhere
            // in the log's JSON text.
            assertTrue(app.middleware.data().array("streamLog").toString().matches(".*/streams/7/\\d+-\\d+\\.m3u8.*"));

            app.steps("key:INFO;wait:3000;tap:Delete recording;wait:3000");
            // With the playing recording deleted, channel 7 live becomes the newest PLAYING entry.
            assertEquals("CHANNEL 7", playing.get(playing.size() - 1));
            assertTrue(AppLauncher.texts().contains("7. Music Hits"));
        } finally {
            app.close();
        }
    }
}
