package tv.fenlebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import common.Category;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.utils.helpers.PlayerLauncher;

/**
 * Play in a recording's options plays that recording from the profile's resume bookmark
 * (the first recorded one of the data has one at 600 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingPlaybackTest {

    @Test
    public void playResumesAtTheBookmark() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            JsonObject bookmark = app.middleware.data().object("pvr").getAsJsonObject("profiles").getAsJsonObject("101")
                    .getAsJsonArray("bookmarks").get(0).getAsJsonObject();
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;tap:My content;wait:2500");
            // The recording's options, as My Content's recorded grid opens them.
            PlayerLauncher.openMyContent(bookmark.get("contentUid").getAsString(), Category.SYSTEM_CATEGORY_RECORDED.getId(), null, null, app.current(), null);
            app.steps("wait:2000;tap:Play;wait:3000");

            // The player plays the recording (its channel's archive) from the bookmark on.
            assertEquals(bookmark.get("contentUid").getAsString(), MediaPlayerManager.getInstance().getCurrentContentId());
            long position = MediaPlayerManager.getInstance().getCurrentPosition();
            assertTrue("at " + position, position >= bookmark.get("offset").getAsLong() && position < bookmark.get("offset").getAsLong() + 30);
        } finally {
            app.close();
        }
    }
}
