/*
 * Plays a film's trailer and then the film, recording each PLAYING player status event as "type
 * uid" in a list, so the last entry names what started most recently. Further checks read the
 * middleware data: the stream log must name the trailer's URL, and the media bookmarks of profile
 * 101 are read back. Fast-forwarding and then pausing must leave an AUTO bookmark of at least 30
 * seconds. Playing the film again must show an upper progress time at or beyond that bookmark.
 */
package tv.fenlebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
 * A film's trailer and the film play from its options; fast forward seeks, a
 * pause keeps the position as the resume bookmark, and playing the film again starts there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieInfoOverlayTest {

    @Test
    public void trailerAndMovieResumeWhereLeft() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        // A CopyOnWriteArrayList can be added to by the event listener while the test thread reads
        // it.
        List<String> playing = new CopyOnWriteArrayList<>();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            // The listener is registered only after the sign-in steps, so player events from
            // before that point never reach the list.
            EventBus.getInstance().register((type, event) -> {
                PlayerStatusChangedEvent status = (PlayerStatusChangedEvent) event;
                if (status.getStatus() == PlayerAction.PLAYING) playing.add(status.getContentType() + " " + status.getContentUid());
            }, EventType.PLAYER_STATUS_CHANGED);

            // the player shows with the options gone: Back closes the player's help
            app.steps("tap:Video;wait:3000;tap:The Long Road;wait:3000;tap:Watch trailer;wait:3000");
            assertFalse(AppLauncher.texts().contains("Watch trailer"));
            app.steps("key:BACK");
            // Reading the last element throws if no PLAYING event arrived, which also fails the
            // test.
            assertEquals("MOVIE_TRAILER media-1", playing.get(playing.size() - 1));
            assertTrue(AppLauncher.texts().contains("02:00"));
            assertTrue(app.middleware.data().array("streamLog").toString().contains("/streams/vod/trailer-1.m3u8"));

            app.steps("key:BACK;wait:1000;tap:The Long Road;wait:3000;tap:Play;wait:3000");
            assertEquals("MOVIE media-1", playing.get(playing.size() - 1));
            assertFalse(AppLauncher.texts().contains("Watch trailer"));
            assertTrue(AppLauncher.texts().contains("1:40:00"));
            app.steps("key:MEDIA_FAST_FORWARD;key:MEDIA_FAST_FORWARD;key:MEDIA_FAST_FORWARD;key:MEDIA_FAST_FORWARD;wait:4000;key:MEDIA_PLAY_PAUSE;wait:2000");
            // The first bookmark stored under profile 101 is taken as the film's resume point.
            JsonObject resume = app.middleware.data().object("mediaBookmarks").getAsJsonArray("101").get(0).getAsJsonObject();
            assertEquals("AUTO", resume.get("type").getAsString());
            int offset = resume.get("offset").getAsInt();
            assertTrue("resume point " + offset, offset >= 30);

            app.steps("key:BACK;wait:2000;tap:The Long Road;wait:3000;tap:Play;wait:1500");
            assertEquals("MOVIE media-1", playing.get(playing.size() - 1));
            String position = ((TextView) AppLauncher.find("progress_time_upper")).getText().toString();
            // The comparison is done on strings: "00:%02d" zero-pads the offset, so an offset of
            // 45 gives "00:45", and a shown "00:47" compares greater than or equal to it.
            assertTrue(position, position.compareTo(String.format("00:%02d", offset)) >= 0);
        } finally {
            // Closing in the finally block releases the app even when an assertion above fails.
            app.close();
        }
    }
}
