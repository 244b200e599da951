package tv.fenlebex.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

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
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.sharedviews.ProgramItemView.ProgramItemViewHolder;
import tv.mult.fasternet.mobile.R;

/**
 * My TV has a recommended tab and a tab per channel category. A category's tiles show its
 * channels' programs on now and a tap plays the channel; a recommended tile is a later program,
 * and a tap opens its options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyTvFragmentTest {

    @Test
    public void tilesShowProgramsAndPlayOrOpenOptions() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            long from = System.currentTimeMillis();
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:What's on;wait:3000");
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList("Recommended", "All channels", "News & Sport",
                    "Movies & Series", "Kids & Music", "Favourites")));

            // the first category, all channels: each tile shows its channel's program on now
            StubData data = app.middleware.data();
            List<JsonObject> channels = StubData.objects(data.array("channels"));
            GridView grid = shownGrid();
            assertEquals(channels.size(), grid.getCount());
            for (int i = 0; i < channels.size(); i++) {
                List<String> onNow = new ArrayList<>();
                for (JsonObject p : TvRoutes.programs(data, channels.get(i), from, System.currentTimeMillis() + 1)) {
                    onNow.add(p.get("title").getAsString());
                }
                assertTrue(onNow.toString(), onNow.contains(holder(grid, i).title.getText().toString()));
            }

            // recommended: a later program on each channel; the tile of one opens its options
            app.steps("tap:Recommended;wait:2000");
            grid = shownGrid();
            assertEquals(channels.size(), grid.getCount());
            int docs = -1;
            for (int i = 0; i < grid.getCount(); i++) {
                Program program = holder(grid, i).program;
                assertTrue(program.getStartTime() > from);
                if (program.getChannelId().equals("5")) {
                    docs = i;
                }
            }
            Program later = holder(grid, docs).program;
            grid.performItemClick(grid.getChildAt(docs), docs, docs);
            app.run(3000);
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList(later.getTitle(), "Switch to channel", "Set reminder")));

            // a tile of a program on now plays its channel
            app.steps("key:BACK;tap:All channels;wait:2000");
            grid = shownGrid();
            grid.performItemClick(grid.getChildAt(4), 4, 4);
            app.run(3000);
            assertTrue(AppLauncher.texts().contains("5. Docs"));
            JsonObject alex = data.profile(data.subscribers().get(0), "101");
            JsonObject change = StubData.find(alex.getAsJsonArray("channelChanges"), "id", "5");
            assertNotNull(change);
            assertTrue(change.get("changeTime").getAsLong() >= from);
        } finally {
            app.close();
        }
    }

    /** The tile grid of the page on screen (the pager keeps its neighbours laid out beside it). */
    private static GridView shownGrid() {
        ViewGroup pager = (ViewGroup) AppLauncher.find("my_tv_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View grid = pager.getChildAt(i).findViewById(R.id.rtl_gridView);
            int[] at = new int[2];
            grid.getLocationOnScreen(at);
            if (Math.abs(at[0]) < grid.getWidth() / 2) {
                return (GridView) grid;
            }
        }
        throw new AssertionError("No tile grid on screen");
    }

    private static ProgramItemViewHolder holder(GridView grid, int position) {
        return (ProgramItemViewHolder) grid.getChildAt(position - grid.getFirstVisiblePosition()).getTag();
    }
}
