package tv.fenlebex.video;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;

/**
 * The player asks the middleware for a DRM grant, which is refused; the one protected
 * stream then cannot be decrypted and playback ends in the player's error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFragmentTest {

    @Test
    public void protectedStreamEndsInPlaybackError() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Channels;wait:2000;tap:Series Plus;wait:8000");
            assertTrue(app.middleware.data().array("drmRequests").toString().contains("WIDEVINE"));
            assertTrue(app.middleware.data().array("streamLog").toString().contains("/streams/4/live.m3u8"));
            assertTrue(AppLauncher.texts().contains("General error"));
        } finally {
            app.close();
        }
    }
}
