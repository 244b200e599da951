/*
 * Drives the signed-in app through a scripted run of taps and keys into the mosaic channel, then
 * checks the player's current content id, the child count of the mosaic info layout and the shown
 * texts, first after moving right and then after pressing OK. The launcher is opened before the
 * steps and closed in the finally block, so every run releases it even when an assertion fails.
 */
package tv.fenlebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;

/**
 * The mosaic channel (tiles News 24, Sport One, Docs, Kids Club) opens on its third tile;
 * right moves to the next tile and OK tunes that tile's channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicInfoOverlayTest {

    @Test
    public void chosenTileTunesItsChannel() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            // The script is one semicolon-separated string; its waits give the channel list time
            // to load and the channel time to tune before the first checks.
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Channels;wait:2000;tap:Docs;wait:3000;key:16;wait:4000");
            assertEquals("9", MediaPlayerManager.getInstance().getCurrentContentId());
            assertEquals(1, ((ViewGroup) AppLauncher.find("live_info_mosaic_layout")).getChildCount());
            assertTrue(AppLauncher.texts().contains("5. Docs"));
            app.steps("key:DPAD_RIGHT;wait:1000");
            assertTrue(AppLauncher.texts().contains("6. Kids Club"));
            // The id is still "9" because moving right changes only the highlighted tile, not what
            // plays.
            assertEquals("9", MediaPlayerManager.getInstance().getCurrentContentId());

            app.steps("key:DPAD_CENTER;wait:3000");
            assertEquals("6", MediaPlayerManager.getInstance().getCurrentContentId());
            // Once a tile is tuned, the mosaic layout is emptied of its children.
            assertEquals(0, ((ViewGroup) AppLauncher.find("live_info_mosaic_layout")).getChildCount());
        } finally {
            app.close();
        }
    }
}
