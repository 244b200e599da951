/*
 * Walks My Content's recorded grid and the recording options dialog, checking each action against
 * the pvr data of profile 101 held by the middleware. Ended personal recordings ("PR") are sorted
 * by start, so index 0 is the one opened first and index 1 is the one the right arrow reaches. The
 * series part draws frames until the pager settles, opens Great Cities, saves its earliest episode
 * so that it becomes a PR, then deletes the series. Helpers find a visible text inside the pager
 * and click its grid item, and they filter recordings by type while holding the data object's
 * lock.
 */
package tv.fenlebex.video.contentoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;

/**
 * A recording's options from My Content step through the list and delete a recording;
 * a recorded episode is saved, then its series deleted, which keeps only the saved one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingOptionsFragmentTest {

    @Test
    public void stepDeleteSaveEpisodeAndDeleteSeries() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;tap:My content;wait:2500;tap:Recorded;wait:1500");
            List<JsonObject> recorded = recordings(app, "PR");
            // Dropping every recording whose end lies after now keeps only the ones already
            // finished.
            recorded.removeIf(r -> r.get("end").getAsLong() > System.currentTimeMillis());
            // After sorting by start, index 0 is the earliest finished recording and index 1 the
            // next one.
            recorded.sort(Comparator.comparingLong((JsonObject r) -> r.get("start").getAsLong()));
            tapShown(app, recorded.get(0).get("title").getAsString());
            assertEquals(recorded.get(0).get("title").getAsString(), shownTitle());
            assertTrue(AppLauncher.texts().contains("Play"));

            // The right arrow shows the next recorded one; it is deleted and the dialog closes.
            app.steps("tap:arrow_right_view;wait:1500");
            assertEquals(recorded.get(1).get("title").getAsString(), shownTitle());
            app.steps("tap:Delete recording;wait:2000");
            assertFalse(AppLauncher.texts().contains("Delete recording"));
            // The deleted id comes from the list read before deletion; a fresh read must not
            // contain it.
            String deleted = recorded.get(1).get("idRecording").getAsString();
            for (JsonObject r : recordings(app, "PR")) assertFalse(r.get("idRecording").getAsString().equals(deleted));

            // A recorded episode of Great Cities: saved, it stays when its series is deleted.
            app.steps("tap:Series;wait:500;tap:All;wait:2000");
            View screen = app.current().getWindow().getDecorView();
            // The canvas draws into an offscreen bitmap the size of the decor view, so frames can
            // be drawn with no real screen.
            Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 20; i++) {
                screen.draw(canvas); // frames drawn, as on a screen: the pager scrolls to the series page
                app.run(50);
            }
            List<JsonObject> episodes = recordings(app, "SERIES");
            // Index 0 is the earliest episode, which the later check takes to be the one Save
            // episode acted on.
            episodes.sort(Comparator.comparingLong((JsonObject r) -> r.get("start").getAsLong()));
            tapShown(app, "Great Cities");
            assertTrue(AppLauncher.texts().contains("Delete recorded series"));
            app.steps("tap:Save episode;wait:2000");
            assertFalse(AppLauncher.texts().contains("Save episode"));
            String saved = episodes.get(0).get("idRecording").getAsString();
            // Saving turns the episode into a personal recording, so its type reads "PR".
            assertEquals("PR", StubData.find(profile(app).getAsJsonArray("recordings"), "idRecording", saved).get("recordingType").getAsString());

            // Deleting the series must leave no SERIES recordings and an empty series array, while
            // the saved episode stays.
            app.steps("tap:arrow_right_view;wait:1500;tap:Delete recorded series;wait:2500");
            assertTrue(recordings(app, "SERIES").isEmpty());
            assertEquals(0, profile(app).getAsJsonArray("series").size());
            assertTrue(StubData.find(profile(app).getAsJsonArray("recordings"), "idRecording", saved) != null);
        } finally {
            app.close();
        }
    }

    /** Opens the first item with that title on the page shown (the pager keeps its neighbours beside it). */
    private static void tapShown(AppLauncher app, String title) throws Exception {
        View pager = AppLauncher.find("my_content_pager");
        AdapterView<?> grid = null;
        // Starting at the matched text, each pass moves to the parent; the first view whose parent
        // is an AdapterView is the item, and that grid supplies its position and id for the click.
        for (View v = find(pager, title); v != null && grid == null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                grid = (AdapterView<?>) v.getParent();
                int position = grid.getPositionForView(v);
                grid.performItemClick(v, position, grid.getItemIdAtPosition(position));
            }
        }
        // The grid stays null when no visible text matched or the match had no AdapterView
        // ancestor.
        assertTrue("No " + title + " shown", grid != null);
        app.run(2000);
    }

    private static View find(View v, String title) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // A view that is hidden, or whose left edge falls outside the root's width, is pruned
        // together with its children; on a root 1920 wide, a neighbour page laid out at x 1920
        // returns null.
        if (!v.isShown() || at[0] < 0 || at[0] >= v.getRootView().getWidth()) return null;
        // Only a TextView whose whole text equals the title matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(title)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private static String shownTitle() {
        return ((TextView) AppLauncher.find("content_title")).getText().toString();
    }

    private static JsonObject profile(AppLauncher app) {
        return app.middleware.data().object("pvr").getAsJsonObject("profiles").getAsJsonObject("101");
    }

    /** The signed-in profile's recordings of that type in the stand-in. */
    private static List<JsonObject> recordings(AppLauncher app, String type) {
        // The list is built and filtered while holding the data object's monitor, the same one the
        // tests lock when they write to that data.
        synchronized (app.middleware.data()) {
            List<JsonObject> recordings = StubData.objects(profile(app).getAsJsonArray("recordings"));
            recordings.removeIf(r -> !r.get("recordingType").getAsString().equals(type));
            return recordings;
        }
    }
}
