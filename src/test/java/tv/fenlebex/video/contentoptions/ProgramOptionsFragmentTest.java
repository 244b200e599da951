package tv.fenlebex.video.contentoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import stub.middleware.TvRoutes;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.epg.layouts.horizontal.HorizontalProgramItem;
import tv.fenlebex.library.managers.content.api.epg.ReminderAlreadySetException;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.rest.api.RestApiException;

/**
 * Reminders and info: a later program's options show what it is and set and remove a
 * reminder. Rules: a second reminder on the same program is refused with the manager's message;
 * a past program offers no reminder and the middleware refuses one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramOptionsFragmentTest {

    private static final long DAY = 24 * 3600000L;

    @Test
    public void laterProgramGetsOneReminderPastProgramNone() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:TV guide;wait:5000;tap:day_switch_next;wait:3000");
            StubData data = app.middleware.data();
            JsonObject docs = StubData.find(data.array("channels"), "id", "5");
            JsonArray reminders = data.profile(data.subscribers().get(0), "101").getAsJsonArray("reminders");

            // tomorrow's second program on Docs: its options show the program and its channel
            JsonObject later = programs(data, docs, 1).get(1);
            longPress(app, later);
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList(later.get("title").getAsString(), "Docs",
                    later.get("description").getAsString(), "Set reminder")));

            // set: the middleware keeps it, the option turns into its removal
            app.steps("tap:Set reminder;wait:2000");
            String id = later.get("id").getAsString();
            assertEquals(1, reminders.size());
            assertEquals(id, reminders.get(0).getAsJsonObject().get("idProgram").getAsString());
            assertTrue(AppLauncher.texts().contains("Unset reminder"));
            try {
                background(() -> ContentCategory.getInstance().addReminder(id, 300));
                fail("a second reminder was set");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof ReminderAlreadySetException);
                assertEquals("Reminder for program id: " + id + " is already set!", e.getCause().getMessage());
            }
            assertEquals(1, reminders.size());

            app.steps("tap:Unset reminder;wait:2000");
            assertEquals(0, reminders.size());
            assertTrue(AppLauncher.texts().contains("Set reminder"));

            // yesterday's program: no reminder offered, and the middleware refuses one
            app.steps("key:BACK;tap:day_switch_prev;wait:2000;tap:day_switch_prev;wait:3000");
            JsonObject past = programs(data, docs, -1).get(1);
            longPress(app, past);
            assertTrue(AppLauncher.texts().contains(past.get("title").getAsString()));
            assertFalse(AppLauncher.texts().contains("Set reminder"));
            try {
                background(() -> ContentCategory.getInstance().addReminder(past.get("id").getAsString(), 300));
                fail("a past program got a reminder");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof RestApiException);
            }
            assertNull(StubData.find(reminders, "idProgram", past.get("id").getAsString()));
        } finally {
            app.close();
        }
    }

    /** The channel's programs the middleware gives for today plus the given days. */
    private static List<JsonObject> programs(StubData data, JsonObject channel, int days) {
        long day = LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return TvRoutes.programs(data, channel, day, day + DAY);
    }

    /** A long press on the program's cell in the guide (the channel's row of the horizontal grid). */
    private static void longPress(AppLauncher app, JsonObject program) throws Exception {
        RecyclerView rows = (RecyclerView) AppLauncher.find("programsRecyclerView");
        ViewGroup row = (ViewGroup) rows.getLayoutManager().findViewByPosition(program.get("channelId").getAsInt() - 1);
        assertNotNull(row);
        for (int i = 0; i < row.getChildCount(); i++) {
            View cell = row.getChildAt(i);
            if (((HorizontalProgramItem) cell).getStartTime() != null
                    && ((HorizontalProgramItem) cell).getStartTime().getTime() == program.get("start").getAsLong()) {
                cell.performLongClick();
                app.run(3000);
                return;
            }
        }
        fail("No cell for " + program);
    }

    /** Manager calls go to the middleware, so they run off the main thread as the app runs them. */
    private static <T> T background(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
