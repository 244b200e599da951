package tv.fenlebex.mycontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;

/**
 * My Content shows what the profile has: what it resumes, its recordings split into
 * recorded and scheduled, its series, reminders and movies, and the space left of its quota.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyContentFragmentTest {

    @Test
    public void tabsAndQuotaShowTheProfilesContent() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK");
            Program reminded = null;
            for (Program p : ContentCategory.getInstance().getPrograms("1", new Date(System.currentTimeMillis() + 86400000L))) {
                if (reminded == null && p.isUpcoming()) reminded = p;
            }
            ContentCategory.getInstance().addReminder(reminded.getProgramId(), 300);

            app.steps("tap:My content;wait:2500");
            assertEquals(quota(app, "permanentHours", false), quotaLine());
            // Recent: what the profile has a resume bookmark of (a recording in the data)
            String resumed = profile(app).getAsJsonArray("bookmarks").get(0).getAsJsonObject().get("contentUid").getAsString();
            assertEquals(Arrays.asList(StubData.find(profile(app).getAsJsonArray("recordings"), "idRecording", resumed).get("title").getAsString()),
                    shownTitles(app));

            // The first tab picks a series view; its quota is the series quota.
            app.steps("tap:Series;wait:500;tap:All;wait:2000");
            drawFrames(app);
            assertEquals(quota(app, "seriesHours", true), quotaLine());
            assertTrue(shownTitles(app).size() > 1);
            for (String title : shownTitles(app)) assertEquals("Great Cities", title);

            app.steps("tap:Recorded;wait:1500");
            assertEquals(titles(app, false), shownTitles(app));
            assertEquals(quota(app, "permanentHours", false), quotaLine());
            app.steps("tap:Scheduled;wait:1500");
            assertEquals(titles(app, true), shownTitles(app));
            app.steps("tap:Reminders;wait:1500");
            assertEquals(Arrays.asList(reminded.getTitle()), shownTitles(app));
            app.steps("tap:Movies;wait:1500");
            assertEquals(Arrays.asList("Last Train", "Ocean Deep"), shownTitles(app));
            // The next arrow in a movie's options steps from the movie opened.
            app.steps("tap:Ocean Deep;wait:2000;tap:arrow_right_view;wait:1500");
            assertEquals("Last Train", ((TextView) AppLauncher.find("content_title")).getText().toString());
        } finally {
            app.close();
        }
    }

    /** Frames drawn as a screen would: the pager's scroll to the series page runs as they are drawn. */
    private static void drawFrames(AppLauncher app) throws Exception {
        View screen = app.current().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            screen.draw(canvas);
            app.run(50);
        }
    }

    /** The stand-in's recordings of the profile, by start: recorded (ended) or scheduled (not ended, instant ones aside), series episodes aside. */
    private static List<String> titles(AppLauncher app, boolean scheduled) {
        List<JsonObject> recordings;
        synchronized (app.middleware.data()) {
            recordings = StubData.objects(profile(app).getAsJsonArray("recordings"));
        }
        recordings.removeIf(r -> r.get("recordingType").getAsString().equals("SERIES") || scheduled && r.get("recordingType").getAsString().equals("IN")
                || (r.get("end").getAsLong() > System.currentTimeMillis()) != scheduled);
        recordings.sort(Comparator.comparingLong((JsonObject r) -> r.get("start").getAsLong()));
        List<String> titles = new ArrayList<>();
        for (JsonObject r : recordings) titles.add(r.get("title").getAsString());
        return titles;
    }

    /** The quota line as the app words it and its bar, from the stand-in's limit and the recordings that use it. */
    private static String quota(AppLauncher app, String limitKey, boolean series) {
        long limit;
        long used = 0;
        synchronized (app.middleware.data()) {
            limit = profile(app).getAsJsonObject("quota").get(limitKey).getAsLong() * 3600;
            for (JsonObject r : StubData.objects(profile(app).getAsJsonArray("recordings"))) {
                boolean episode = r.get("recordingType").getAsString().equals("SERIES");
                if (series ? episode && r.get("start").getAsLong() <= System.currentTimeMillis() : !episode) {
                    used += (r.get("end").getAsLong() - r.get("start").getAsLong()) / 1000;
                }
            }
        }
        long free = limit - used;
        return free / 3600 + "h " + (free % 3600 / 60 > 0 ? free % 3600 / 60 + "m " : "") + "left of " + limit / 3600 + "h , bar " + used + "/" + limit;
    }

    /** The quota line and its bar (the space used of the limit). */
    private static String quotaLine() {
        ProgressBar bar = (ProgressBar) AppLauncher.find("my_content_quota_progressbar");
        return ((TextView) AppLauncher.find("my_content_quota_text")).getText() + ", bar " + bar.getProgress() + "/" + bar.getMax();
    }

    private static JsonObject profile(AppLauncher app) {
        return app.middleware.data().object("pvr").getAsJsonObject("profiles").getAsJsonObject("101");
    }

    /** The titles of the grid on the page shown now (the pager keeps its neighbours laid out beside it). */
    private static List<String> shownTitles(AppLauncher app) {
        View pager = AppLauncher.find("my_content_pager");
        List<String> titles = new ArrayList<>();
        collect(pager, pager.getWidth(), titles);
        return titles;
    }

    private static void collect(View v, int width, List<String> titles) {
        if (!v.isShown()) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (v instanceof TextView && at[0] >= 0 && at[0] < width && v.getId() > 0
                && v.getResources().getResourceEntryName(v.getId()).matches("program_item_title|vod_grid_item_title")) {
            titles.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), width, titles);
    }
}
