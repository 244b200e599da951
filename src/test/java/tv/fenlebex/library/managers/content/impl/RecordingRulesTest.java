package tv.fenlebex.library.managers.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import common.Category;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingDetails;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.mycontent.MyContentDataProvider;

/**
 * The recording rules My Content and the program options rest on: a series recording is keyed by
 * series and channel; My Content lists all series' episodes by start, and the first of each series
 * by start; a program to come offers Record, one on now nothing, one past Play once recorded; a
 * program is time-shifted once started and while its start is inside its channel's catch-up window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingRulesTest {

    private static final long HOUR = 3600000L;
    private AppLauncher app;

    @Test
    public void seriesOrderAndTimeWindows() throws Exception {
        app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            RecordingManager recordings = RecordingManager.getInstance();
            long now = System.currentTimeMillis();

            // series: Alex records Great Cities on Docs; Harbour Lights on Series Plus is added
            String cities = around("5").stream().filter(p -> p.getSeriesInfo() != null).findFirst().get().getSeriesInfo().getSeriesId();
            assertTrue(recordings.isSeriesRecorded(cities, "5"));
            assertFalse(recordings.isSeriesRecorded(cities, "4"));
            Program harbour = around("4").stream().filter(p -> p.isUpcoming() && p.getTitle().equals("Harbour Lights")).findFirst().get();
            recordings.recordSeries(harbour.getProgramId(), "4");
            List<RecordingItem> all = new ArrayList<>();
            List<RecordingItem> firsts = new ArrayList<>();
            for (SeriesRecordingDetails series : recordings.getSeriesRecordings()) {
                for (RecordingItem episode : series.getRecordings()) assertEquals(series.getSeriesUid(), episode.getSeriesUid());
                all.addAll(series.getRecordings());
                firsts.add(series.getRecordings().get(0));
            }
            assertEquals(2, firsts.size());
            all.sort(Comparator.comparing(RecordingItem::getStart));
            firsts.sort(Comparator.comparing(RecordingItem::getStart));
            assertEquals(ids(all), ids(category(Category.SYSTEM_CATEGORY_SERIES_ALL)));
            assertEquals(ids(firsts), ids(category(Category.SYSTEM_CATEGORY_SERIES_LATEST)));

            // time windows of the options on Music Hits (no catch-up): to come, on now, past
            Program next = null;
            Program onNow = null;
            Program pastRecorded = null;
            Program pastNotRecorded = null;
            for (Program p : around("7")) {
                if (p.isUpcoming() && next == null && !recordings.isRecorded(p.getProgramId())) next = p;
                if (p.isOnNow()) onNow = p;
                if (p.isPast()) {
                    if (recordings.isRecorded(p.getProgramId())) pastRecorded = p;
                    else pastNotRecorded = p;
                }
            }
            assertTrue(actions(next).contains(ContentAction.RECORD));
            assertFalse(actions(next).contains(ContentAction.PLAY));
            assertFalse(recordings.isRecorded(onNow.getProgramId()));
            for (Program p : new Program[]{onNow, pastNotRecorded}) {
                assertFalse(actions(p).contains(ContentAction.RECORD));
                assertFalse(actions(p).contains(ContentAction.PLAY));
            }
            assertTrue(actions(pastRecorded).contains(ContentAction.PLAY));
            assertFalse(actions(pastRecorded).contains(ContentAction.RECORD));
            // Alex's recording of the program on now on Docs has started: it is no longer deletable as scheduled
            Program docsNow = around("5").stream().filter(Program::isOnNow).findFirst().get();
            assertTrue(recordings.isRecorded(docsNow.getProgramId()));
            assertFalse(actions(docsNow).contains(ContentAction.DELETE_RECORDING));

            // catch-up window of News 24 (48 hours): started and not earlier than that
            List<Program> news = around("1");
            Program newsNow = news.stream().filter(Program::isOnNow).findFirst().get();
            Program newsBefore = news.get(news.indexOf(newsNow) - 1);
            Program newsNext = news.get(news.indexOf(newsNow) + 1);
            Program tooOld = programs("1", -2).get(0);
            assertTrue(tooOld.getStartTime() < now - 48 * HOUR);
            assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(recordings.isInTimeshiftWindow(newsBefore.getProgramId()),
                    recordings.isInTimeshiftWindow(newsNow.getProgramId()), recordings.isInTimeshiftWindow(newsNext.getProgramId()),
                    recordings.isInTimeshiftWindow(tooOld.getProgramId())));
            assertFalse(recordings.isInTimeshiftWindow(pastNotRecorded.getProgramId()));
        } finally {
            app.close();
        }
    }

    /** The channel's programs of the day that many days from today. */
    private static List<Program> programs(String channelId, int days) throws Exception {
        return ContentCategory.getInstance().getPrograms(channelId, new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** The channel's programs from yesterday to tomorrow, by start. */
    private static List<Program> around(String channelId) throws Exception {
        List<Program> programs = new ArrayList<>();
        for (int day = -1; day <= 1; day++) {
            for (Program p : programs(channelId, day)) {
                if (programs.isEmpty() || p.getStartTime() > programs.get(programs.size() - 1).getStartTime()) programs.add(p);
            }
        }
        return programs;
    }

    private static List<ContentAction> actions(Program program) {
        return ContentOptionsProvider.getInstance().getProgramActions(program.getProgramId(), null);
    }

    private static List<String> ids(List<RecordingItem> recordings) {
        List<String> ids = new ArrayList<>();
        for (RecordingItem r : recordings) ids.add(r.getRecordingId());
        return ids;
    }

    /** The recordings My Content loads for that category. */
    private List<RecordingItem> category(Category category) throws Exception {
        List<List<RecordingItem>> loaded = new ArrayList<>();
        MyContentDataProvider.loadCategory(category.getId(), null, null, new MyContentDataProvider.CategoryCallback() {
            public void onProductsLoaded(List<Product> products) {
            }

            public void onMixedLoaded(List<MyContentDataProvider.MixedItem> mixedItems) {
            }

            public void onRecordingsLoaded(List<RecordingItem> recordings) {
                loaded.add(recordings);
            }

            public void onRemindersLoaded(List<Reminder> reminders) {
            }

            public void onError(Throwable throwable) {
                throw new AssertionError("My Content failed to load " + category, throwable);
            }
        });
        for (int i = 0; i < 50 && loaded.isEmpty(); i++) app.run(100);
        return loaded.get(0);
    }
}
