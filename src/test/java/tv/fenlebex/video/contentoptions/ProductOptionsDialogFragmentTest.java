package tv.fenlebex.video.contentoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;

/**
 * A movie's options: a free movie offers play, its trailer and favourite; marking and
 * unmarking a favourite is kept by the middleware; play starts the movie in the player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductOptionsDialogFragmentTest {

    @Test
    public void freeMovieFavouriteAndPlay() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            app.steps("tap:OK;tap:OK;tap:Video;wait:3000;tap:The Long Road;wait:2000");
            for (String text : new String[]{"Free", "Ana Reyes", "Play", "Watch trailer", "Mark favorite"}) {
                assertTrue(text, AppLauncher.texts().contains(text));
            }

            app.steps("tap:Mark favorite;wait:1000");
            assertTrue(AppLauncher.texts().contains("Unmark favorite"));
            assertEquals(2, favourites(app));
            app.steps("tap:Unmark favorite;wait:1000");
            assertTrue(AppLauncher.texts().contains("Mark favorite"));
            assertEquals(1, favourites(app));

            app.steps("tap:Play;wait:2000");
            assertEquals("The Long Road", ((TextView) AppLauncher.find("content_name")).getText().toString());
        } finally {
            app.close();
        }
    }

    /** Alex's favourites kept by the middleware; The Long Road is counted as the second. */
    private static int favourites(AppLauncher app) {
        int count = 0;
        boolean longRoad = false;
        for (JsonObject favourite : StubData.objects(app.middleware.data().array("favourites"))) {
            if (favourite.get("profileId").getAsLong() == 101) {
                count++;
                longRoad |= favourite.get("productId").getAsString().equals("pg-1");
            }
        }
        assertEquals(count == 2, longRoad);
        return count;
    }
}
