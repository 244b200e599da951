/*
 * Checks that a channel hidden by the profile's parental lock does not play until the parental PIN
 * is entered. A listener on the event bus records each PLAYING status as "type uid". The test
 * hides channel "2" for profile 101, taps it and expects nothing playing and the unlock option
 * shown. It then enters a wrong PIN and the right one, and expects playback only after the right
 * one.
 */
package tv.fenlebex.dialogs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * A channel locked for the profile does not play; the unlock option asks for the parental
 * PIN, a wrong one is refused, and the right one plays the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentalLockDialogTest {

    @Test
    public void lockedChannelPlaysAfterParentalPin() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        // The bus may add entries while the test thread reads them, so the list is one that allows
        // that.
        List<String> playing = new CopyOnWriteArrayList<>();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK");
            EventBus.getInstance().register((type, event) -> {
                PlayerStatusChangedEvent status = (PlayerStatusChangedEvent) event;
                // Only PLAYING statuses count, so buffering or stop events never make the list
                // non-empty.
                if (status.getStatus() == PlayerAction.PLAYING) playing.add(status.getContentType() + " " + status.getContentUid());
            }, EventType.PLAYER_STATUS_CHANGED);
            // the profile's parental lock hides Sport One from it
            UserManager.getInstance().setHiddenChannels(101L, Arrays.asList("2"));

            app.steps("tap:Channels;wait:2000;tap:Sport One;wait:3000");
            // The hidden channel was tapped, so no PLAYING status may have been recorded.
            assertTrue(playing.isEmpty());
            assertTrue(AppLauncher.texts().contains("Parental unlock option"));

            // 1234 is the wrong PIN here, so the check after it expects still nothing playing.
            app.steps("tap:stream_unlock_holder;wait:1000;tap:parental_lock_pin_input;type:1234;tap:parental_unlock_button;wait:2000");
            assertTrue(playing.isEmpty());
            // MOVE_END then four DEL remove the four digits typed before, so the field holds only
            // 0000 when unlock is pressed.
            app.steps("tap:parental_lock_pin_input;key:MOVE_END;key:DEL;key:DEL;key:DEL;key:DEL;type:0000;tap:parental_unlock_button;wait:4000");
            // The last entry is checked, not the first, because several PLAYING statuses may
            // arrive; it must be the channel whose id was hidden.
            assertEquals("CHANNEL 2", playing.get(playing.size() - 1));
        } finally {
            app.close();
        }
    }
}
