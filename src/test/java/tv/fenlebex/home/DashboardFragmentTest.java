/*
 * Checks the home screen's widgets against the stub middleware's data and that each one opens what
 * it should. It reads favourites, channels, content infos and promotions from the stub. It
 * compares them with now and next rows, the most watched slots and the banners. Then it taps,
 * long-presses and clicks into each widget, pressing BACK in between so every step starts from
 * home. The small helpers read a text view, find a view's centre in window coordinates and collect
 * shown banners from the view tree.
 */
package tv.fenlebex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import stub.middleware.TvRoutes;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.promotions.views.PromoImageView;
import tv.mult.fasternet.mobile.R;

/**
 * Home shows now and next on the profile's favourite channels, the most watched channels
 * and movies, and the promotion strip. A tap on a favourite plays it, a long press opens its next
 * program, a poster opens the movie's options and a banner its promotion.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardFragmentTest {

    /**
     * Slot i of a most watched widget is compared with the i-th most played item, so only the top
     * three are checked.
     */
    private static final int[] SLOTS = {R.id.most_watched_item_0, R.id.most_watched_item_1, R.id.most_watched_item_2};

    @Test
    public void widgetsShowStubDataAndOpenWhatIsTapped() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            // Taken before sign-in so the program range also covers programs that started while
            // the screen loaded.
            long from = System.currentTimeMillis();
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Home;wait:3000");
            StubData data = app.middleware.data();

            // now and next on Alex's favourites, in the list's order
            JsonObject alex = data.profile(data.subscribers().get(0), "101");
            RecyclerView rows = (RecyclerView) AppLauncher.find("current_next_show_recycler_view");
            List<JsonObject> favourites = new ArrayList<>();
            // The favourites are the channel ids of the profile's first category, kept in that
            // category's order.
            for (JsonElement id : alex.getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("channelIds")) {
                favourites.add(StubData.find(data.array("channels"), "id", id.getAsString()));
            }
            // Every favourite must have a laid-out row, because rows are then read by child index.
            assertEquals(favourites.size(), rows.getChildCount());
            for (int i = 0; i < favourites.size(); i++) {
                View row = rows.getChildAt(i);
                assertEquals(favourites.get(i).get("name").getAsString(), text(row, R.id.channel_name));
                List<String> titles = new ArrayList<>();
                for (JsonObject p : TvRoutes.programs(data, favourites.get(i), from, System.currentTimeMillis() + 6 * 3600000L)) {
                    titles.add(p.get("title").getAsString());
                }
                // Titles are joined with "|" so the current and next names must appear next to
                // each other in that order; for titles A, B, C a row showing B and C matches
                // "A|B|C".
                assertTrue(titles.toString(), String.join("|", titles).contains(text(row, R.id.current_show_name) + "|" + text(row, R.id.next_show_name)));
            }

            // the most played channels and content first
            List<JsonObject> channels = StubData.objects(data.array("channels"));
            // Negating plays sorts the channels from most to least played.
            channels.sort(Comparator.comparingLong((JsonObject o) -> -o.get("plays").getAsLong()));
            View liveTv = AppLauncher.find("most_watched_live_tv");
            for (int i = 0; i < SLOTS.length; i++) {
                assertEquals(channels.get(i).get("name").getAsString(), text(liveTv.findViewById(SLOTS[i]), R.id.channel_name));
            }
            List<JsonObject> infos = StubData.objects(data.array("contentInfos"));
            infos.sort(Comparator.comparingLong((JsonObject o) -> -o.get("plays").getAsLong()));
            View movie = AppLauncher.find("most_watched_video").findViewById(SLOTS[0]);
            assertTrue(movie.isShown());
            movie.performClick();
            app.run(3000);
            assertTrue(AppLauncher.texts().contains(infos.get(0).get("title").getAsString()));
            // BACK returns to home before the promotion check.
            app.steps("key:BACK");

            // the promotion strip: one wide and one narrow banner for the stub's two promotions
            List<PromoImageView> banners = new ArrayList<>();
            // Collecting from the root view finds the banners wherever the strip sits in the
            // layout.
            collect(rows.getRootView(), banners);
            assertEquals(data.array("promotions").size(), banners.size());
            banners.get(0).performClick();
            app.run(2000);
            assertTrue(AppLauncher.texts().contains(data.array("promotions").get(0).getAsJsonObject().get("title").getAsString()));
            app.steps("key:BACK");

            // a long press on a favourite opens its next program's options
            String next = text(rows.getChildAt(1), R.id.next_show_name);
            int[] at = center(rows.getChildAt(1));
            long down = SystemClock.uptimeMillis();
            // A long press is built by hand: DOWN, a wait longer than the long-press delay, then
            // UP with the same down time.
            rows.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            app.run(1500);
            rows.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
            app.run(2000);
            assertTrue(AppLauncher.texts().contains(next));
            assertTrue(AppLauncher.texts().contains("Switch to channel"));
            app.steps("key:BACK");

            // a tap on the first favourite plays it, and the stub records the change
            at = center(rows.getChildAt(0));
            // The touch uses window coordinates from center, which match what the root view
            // receives.
            app.steps("touch:" + at[0] + "," + at[1] + ";wait:3000");
            JsonObject first = favourites.get(0);
            assertTrue(AppLauncher.texts().contains(first.get("number").getAsString() + ". " + first.get("name").getAsString()));
            // The stub records each channel switch in the profile's channelChanges, so finding the
            // id there shows that the app reported the change.
            assertNotNull(StubData.find(alex.getAsJsonArray("channelChanges"), "id", first.get("id").getAsString()));
        } finally {
            app.close();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int[] center(View v) {
        int[] at = new int[2];
        // Window coordinates are used because the touch events go to the root view of the same
        // window.
        v.getLocationInWindow(at);
        return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    private static void collect(View v, List<PromoImageView> into) {
        if (v instanceof PromoImageView && v.isShown()) into.add((PromoImageView) v);
        // The loop condition also checks for ViewGroup, so leaf views stop the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
    }
}
