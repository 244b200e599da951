package tv.fenlebex.channelsModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import stub.middleware.TvRoutes;
import tv.fenlebex.AppLauncher;
import tv.mult.fasternet.mobile.R;

/**
 * The channels module has a tab per channel category; a category's rows show each channel
 * with its program on now and the one after it, and a tap on a row plays the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsFragmentTest {

    @Test
    public void rowsShowCurrentAndNextProgramAndPlay() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            long from = System.currentTimeMillis();
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Channels;wait:3000");
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList("All channels", "News & Sport", "Movies & Series",
                    "Kids & Music", "Favourites")));

            StubData data = app.middleware.data();
            RecyclerView rows = shownRows();
            List<JsonObject> channels = StubData.objects(data.array("channels"));
            assertEquals(channels.size(), rows.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                ChannelViewHolder row = (ChannelViewHolder) rows.findViewHolderForAdapterPosition(i);
                JsonObject channel = channels.get(i);
                assertEquals(channel.get("name").getAsString(), row.name.getText().toString());
                assertEquals(channel.get("number").getAsString(), row.number.getText().toString());
                // the program on now (when it started while the screen loaded, the one before it) and the one after it
                List<JsonObject> programs = TvRoutes.programs(data, channel, from - 1, System.currentTimeMillis() + 6 * 3600000L);
                List<String> current = titles(programs.subList(0, 2));
                int at = current.indexOf(row.currentProgramName.getText().toString());
                assertTrue(current + " " + row.currentProgramName.getText(), at >= 0);
                assertEquals(programs.get(at + 1).get("title").getAsString(), row.nextProgramName.getText().toString());
            }

            // another category shows only its channels; a row plays its channel
            app.steps("tap:Movies & Series;wait:2000");
            rows = shownRows();
            assertEquals(3, rows.getAdapter().getItemCount());
            ChannelViewHolder cinema = (ChannelViewHolder) rows.findViewHolderForAdapterPosition(0);
            assertEquals("Cinema", cinema.name.getText().toString());
            cinema.itemView.performClick();
            app.run(3000);
            assertTrue(AppLauncher.texts().contains("3. Cinema"));
            JsonObject alex = data.profile(data.subscribers().get(0), "101");
            assertTrue(StubData.find(alex.getAsJsonArray("channelChanges"), "id", "3") != null);
        } finally {
            app.close();
        }
    }

    /** The rows of the category page on screen (the pager keeps its neighbours laid out beside it). */
    private static RecyclerView shownRows() {
        ViewGroup pager = (ViewGroup) AppLauncher.find("channels_fragment_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View rows = pager.getChildAt(i).findViewById(R.id.channelsLayoutRecyclerView);
            int[] at = new int[2];
            rows.getLocationOnScreen(at);
            if (rows.isShown() && Math.abs(at[0]) < rows.getWidth() / 2) {
                return (RecyclerView) rows;
            }
        }
        throw new AssertionError("No channel rows on screen");
    }

    private static List<String> titles(List<JsonObject> programs) {
        List<String> titles = new ArrayList<>();
        for (JsonObject p : programs) {
            titles.add(p.get("title").getAsString());
        }
        return titles;
    }
}
