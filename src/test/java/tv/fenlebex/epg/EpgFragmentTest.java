package tv.fenlebex.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import stub.middleware.TvRoutes;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.epg.layouts.horizontal.HorizontalProgramItem;
import tv.fenlebex.epg.layouts.vertical.VerticalProgramItem;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.widgets.PagingHorizontalScrollView.PagingAdapter;
import tv.fenlebex.widgets.PagingHorizontalScrollView.PagingHorizontalScrollView;
import tv.mult.fasternet.mobile.R;

/**
 * The TV guide opens horizontal (the theme's epg-orientation 3: both, horizontal first) at
 * the current hour; the icon turns it vertical, three channels a page; a channel number brings
 * that channel's page; the day switch shows the next day; a long press opens a program's options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpgFragmentTest {

    private static final long HOUR = 3600000L;

    @Test
    public void guideOrientationsChannelNumberDayAndOptions() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:TV guide;wait:5000");
            StubData data = app.middleware.data();
            List<JsonObject> channels = StubData.objects(data.array("channels"));

            // horizontal: a row a channel, as wide as the day's timeline; each row's program on now is on screen
            View grid = AppLauncher.find("horizontalScrollView");
            RecyclerView rows = (RecyclerView) AppLauncher.find("programsRecyclerView");
            int[] gridAt = new int[2];
            grid.getLocationOnScreen(gridAt);
            long now = System.currentTimeMillis();
            for (int i = 0; i < channels.size(); i++) {
                ViewGroup row = (ViewGroup) rows.getLayoutManager().findViewByPosition(i);
                assertEquals(AppLauncher.find("timeline_recyclerview").getWidth(), row.getWidth());
                long start = TvRoutes.programs(data, channels.get(i), now, now + 1).get(0).get("start").getAsLong();
                View onNow = null;
                for (View cell : cells(row, new ArrayList<>())) {
                    Date cellStart = ((HorizontalProgramItem) cell).getStartTime();
                    if (cellStart != null && cellStart.getTime() == start) {
                        onNow = cell;
                    }
                }
                assertNotNull(channels.get(i).toString(), onNow);
                int[] cellAt = new int[2];
                onNow.getLocationOnScreen(cellAt);
                assertTrue(cellAt[0] < gridAt[0] + grid.getWidth() && cellAt[0] + onNow.getWidth() > gridAt[0]);
            }

            // vertical: the first page's three channels, each column the channel's programs of the day
            app.steps("tap:epg_type_icon;wait:3000");
            assertTrue(columnTitles(0).size() > 0);
            assertEquals(dayTitles(data, channels.get(0), 0), columnTitles(0));
            assertEquals(dayTitles(data, channels.get(2), 0), columnTitles(2));

            // a channel number typed on the remote (handed to the guide on a set-top box) brings its page
            EpgFragment guide = (EpgFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                    .findFragmentById(R.id.dashboard_content);
            guide.onKey2(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
            app.run(4000);
            assertEquals(dayTitles(data, channels.get(6), 0), columnTitles(0));
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList("7", "8")));

            // the next day
            app.steps("tap:day_switch_next;wait:3000");
            assertEquals(dayTitles(data, channels.get(6), 1), columnTitles(0));

            // a long press opens the program's options
            VerticalProgramItem item = (VerticalProgramItem) cells(AppLauncher.find("vertical_epg_listview_1"), new ArrayList<>()).get(2);
            Program program = item.getProgram();
            item.performLongClick();
            app.run(3000);
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList(program.getTitle(), "Music Hits", "Switch to channel")));

            // the date strip's widget: focus before an adapter is set changes nothing; focus then
            // marks the selected item, by its own position
            final List<String> calls = new ArrayList<>();
            PagingAdapter<String> adapter = new PagingAdapter<String>() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
                    return new View(parent.getContext());
                }
                @Override
                public void updateItemState(int position, View view, boolean selected, boolean focus) {
                    if (selected) calls.add("state " + position + (focus ? " focused" : ""));
                }
                @Override
                public void onItemShown(int position, View view) {
                    calls.add("shown " + position);
                }
            };
            adapter.setItems(Arrays.asList("a", "b", "c"));
            PagingHorizontalScrollView strip = new PagingHorizontalScrollView(app.current());
            strip.setFocusableInTouchMode(true);
            ((ViewGroup) app.current().findViewById(android.R.id.content)).addView(strip);
            strip.requestFocus();
            strip.clearFocus();
            strip.setAdapter(adapter);
            strip.setCurrentItem(2, false);
            app.run(1000);
            calls.clear();
            strip.requestFocus();
            assertEquals(Arrays.asList("state 2 focused"), calls);

            // an instant selection reports its item as shown, as an animated one does
            strip.setCurrentItem(1, true);
            app.run(500);
            assertTrue(calls.contains("shown 1"));

            // rebuilt items keep the selection on the new views
            calls.clear();
            strip.rebuildItems();
            assertTrue(calls.contains("state 1 focused"));
        } finally {
            app.close();
        }
    }

    /** The program cells under the view, in layout order. */
    private static List<View> cells(View v, List<View> into) {
        if (v instanceof HorizontalProgramItem || v instanceof VerticalProgramItem) {
            into.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                cells(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    private static List<String> columnTitles(int column) {
        List<String> titles = new ArrayList<>();
        for (View v : cells(AppLauncher.find("vertical_epg_listview_" + (column + 1)), new ArrayList<>())) {
            titles.add(((VerticalProgramItem) v).getProgram().getTitle());
        }
        return titles;
    }

    /** The titles the middleware gives for the channel's programs of today plus the given days. */
    private static List<String> dayTitles(StubData data, JsonObject channel, int days) {
        long day = LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<String> titles = new ArrayList<>();
        for (JsonObject p : TvRoutes.programs(data, channel, day, day + 24 * HOUR)) {
            titles.add(p.get("title").getAsString());
        }
        return titles;
    }
}
