package tv.fenlebex.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;

/**
 * Over a live channel the channel list panel shows the channels of the channel's category;
 * picking one plays it, and zapping then stays in that category.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelListPanelTest {

    @Test
    public void panelListsTheCategoryAndPlaysInIt() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Channels;wait:3000;tap:Movies & Series;wait:2000;"
                    + "tap:Cinema;wait:3000");
            assertTrue(AppLauncher.texts().contains("3. Cinema"));

            app.steps("tap:up_image;wait:2000");
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList("Movies & Series", "1", "Cinema", "2", "Series Plus", "3", "Docs")));
            assertFalse(AppLauncher.texts().contains("Kids Club"));

            app.steps("tap:Docs;wait:3000");
            assertTrue(AppLauncher.texts().contains("5. Docs"));
            // the next channel of the category is Cinema again (of all channels it would be Kids Club)
            app.steps("key:CHANNEL_UP;wait:3000");
            assertTrue(AppLauncher.texts().contains("3. Cinema"));
        } finally {
            app.close();
        }
    }
}
