/*
 * Two event bus listeners record every player status and every recording start, so each step can
 * wait until the expected playback is reported. The test tunes Docs from the channel list and
 * checks both the stream request and the info bar. It then zaps with channel keys and a number
 * key. Next it records Kids Club, pauses and resumes it time-shifted, zaps away and back, and
 * accepts the offer to resume.
 */
package tv.fenlebex.video;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
import tv.fenlebex.library.managers.events.impl.RecordingEvent;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;

/**
 * A channel chosen in the channel list plays its live stream with the info
 * bar; channel up/down and number keys zap; a program recorded now can be paused and resumed
 * time-shifted, and coming back to its channel offers to resume it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveInfoOverlayFragmentTest {

    @Test
    public void liveChannelsZapPauseAndResume() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        // These are copy-on-write lists, so the listeners and the polling in until can read and
        // append to them without locking.
        List<String> playing = new CopyOnWriteArrayList<>();
        List<PlayerAction> statuses = new CopyOnWriteArrayList<>();
        List<String> recorded = new CopyOnWriteArrayList<>();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            // The listener is registered only for PLAYER_STATUS_CHANGED, which is why the cast
            // below holds. A playing entry reads as content type plus uid, for example "CHANNEL
            // 5".
            EventBus.getInstance().register((type, event) -> {
                PlayerStatusChangedEvent status = (PlayerStatusChangedEvent) event;
                statuses.add(status.getStatus());
                if (status.getStatus() == PlayerAction.PLAYING) playing.add(status.getContentType() + " " + status.getContentUid());
            }, EventType.PLAYER_STATUS_CHANGED);
            EventBus.getInstance().register((type, event) -> recorded.add(((RecordingEvent) event).getChannelId()), EventType.RECORDING_STARTED);

            app.steps("tap:Channels;wait:2000;tap:Docs");
            assertTrue(app.until(() -> "CHANNEL 5".equals(last(playing)) && AppLauncher.texts().contains("5. Docs")));
            assertTrue(app.middleware.data().array("streamLog").toString().contains("/streams/5/live.m3u8"));
            List<String> bar = AppLauncher.texts();
            // In the info bar, the text after the channel title is the current program's title.
            String current = bar.get(bar.indexOf("5. Docs") + 1);
            app.steps("key:DPAD_RIGHT");
            // Once the bar moves on, the program that was current is no longer shown.
            assertTrue(app.until(() -> !AppLauncher.texts().contains(current)));

            app.steps("key:CHANNEL_UP");
            assertTrue(app.until(() -> "CHANNEL 6".equals(last(playing)) && AppLauncher.texts().contains("6. Kids Club")));
            // Key code 14 is the digit 7 (KEYCODE_0 is 7), so this tunes channel 7.
            app.steps("key:14");
            assertTrue(app.until(() -> "CHANNEL 7".equals(last(playing))));
            app.steps("key:CHANNEL_DOWN");
            assertTrue(app.until(() -> "CHANNEL 6".equals(last(playing)) && AppLauncher.texts().contains("6. Kids Club")));

            // record now keeps the running program, so the pause resumes it time-shifted
            bar = AppLauncher.texts();
            // This captures the running program's title so the resume offer can be matched against
            // it later.
            String program = bar.get(bar.indexOf("6. Kids Club") + 1);
            app.steps("key:MEDIA_RECORD");
            assertTrue(app.until(() -> recorded.contains("6")));
            app.steps("key:MEDIA_PLAY_PAUSE");
            assertTrue(app.until(() -> last(statuses) == PlayerAction.PAUSED));
            app.steps("key:MEDIA_PLAY_PAUSE");
            // A time-shifted resume reports content type PROGRAM with a uid that begins with the
            // channel id and a hyphen.
            assertTrue(app.until(() -> String.valueOf(last(playing)).startsWith("PROGRAM 6-")));
            app.steps("key:CHANNEL_UP");
            assertTrue(app.until(() -> "CHANNEL 7".equals(last(playing))));
            app.steps("key:CHANNEL_DOWN");
            // Coming back to channel 6 must both play it live and show the resume offer.
            assertTrue(app.until(() -> "CHANNEL 6".equals(last(playing)) && AppLauncher.find("resume_timeshift_layout") != null));
            assertTrue(((TextView) AppLauncher.find("resume_timeshift_layout")).getText().toString().startsWith(program));
            app.steps("key:DPAD_CENTER");
            assertTrue(app.until(() -> String.valueOf(last(playing)).startsWith("PROGRAM 6-")));
        } finally {
            app.close();
        }
    }

    /**
     * Returns null for an empty list so the predicates in until can compare safely before any
     * event arrives; String.valueOf turns that null into "null".
     */
    private static <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
