package tv.fenlebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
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
 * A film with an advertising break at its start first plays the break's clips from their
 * signed stream URLs with a countdown; a skippable clip can be skipped, and the film follows; resumed
 * past the break, the film plays from its resume point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodInfoOverlayTest {

    @Test
    public void advertisingBreakBeforeTheFilm() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        List<String> playing = new CopyOnWriteArrayList<>();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            EventBus.getInstance().register((type, event) -> {
                PlayerStatusChangedEvent status = (PlayerStatusChangedEvent) event;
                if (status.getStatus() == PlayerAction.PLAYING) playing.add(status.getContentType() + " " + status.getContentUid());
            }, EventType.PLAYER_STATUS_CHANGED);

            app.steps("tap:Video;wait:3000;tap:Ocean Deep;wait:3000;tap:Play;wait:3000;key:BACK");
            assertTrue(AppLauncher.texts().stream().anyMatch(t -> t.startsWith("Ad ends in")));
            String log = app.middleware.data().array("streamLog").toString();
            assertTrue(log, log.contains("/streams/ad-2/vod-6.m3u8") && !log.contains("/streams/vod/media-2.m3u8"));
            app.steps("wait:7000");
            assertTrue(AppLauncher.texts().contains("Skip ad"));
            app.steps("tap:Skip ad;wait:4000");
            assertEquals("MOVIE media-2", playing.get(playing.size() - 1));
            assertTrue(app.middleware.data().array("streamLog").toString().contains("/streams/vod/media-2.m3u8"));

            // after another film, a resume point ten minutes in, past the opening break, plays the film from there
            JsonObject resume = new JsonObject();
            resume.addProperty("type", "AUTO");
            resume.addProperty("contentUid", "media-2");
            resume.addProperty("offset", 600);
            resume.addProperty("created", System.currentTimeMillis());
            JsonArray bookmarks = new JsonArray();
            bookmarks.add(resume);
            synchronized (app.middleware.data()) {
                app.middleware.data().object("mediaBookmarks").add("101", bookmarks);
            }
            app.steps("key:BACK;wait:2000;tap:The Long Road;wait:3000;tap:Play;wait:3000;key:BACK;wait:2000;tap:Ocean Deep;wait:3000;tap:Play;wait:3000");
            assertEquals("MOVIE media-2", playing.get(playing.size() - 1));
        } finally {
            app.close();
        }
    }
}
