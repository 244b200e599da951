package tv.fenlebex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * The rules the settings rest on: a blank PIN is not checked, a new PIN is set only when typed the
 * same twice; parental PIN, autologin and profiles are entries of the main profile only; a program
 * rated above the profile's age rating offers only its unlock, and a rating of 0 locks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {

    private AppLauncher app;

    @Test
    public void pinEntriesAndAgeRating() throws Exception {
        app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;tap:Settings;wait:2000");
            String[] mainOnly = {"Change parental PIN", "Autologin", "Profiles"};
            assertTrue(AppLauncher.texts().containsAll(Arrays.asList(mainOnly)));
            // the PIN gate: a blank PIN is not checked and the dialog stays
            app.steps("tap:Change PIN;wait:300;tap:Verify;wait:1000");
            assertEquals("Parental lock no PIN entered", ShadowToast.getTextOfLatestToast());
            app.steps("key:DPAD_DOWN;type:1111;tap:Verify;wait:1500");

            // a new PIN: blank, or typed differently twice, is refused and nothing is sent
            app.steps("tap:pin_edit_text;type:4321;tap:pin_confirm_edit_text;type:4312;ime:DONE;wait:1500");
            assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
            app.steps("tap:pin_confirm_edit_text;ime:DONE;wait:1000");
            assertEquals("Parental lock no PIN entered", ShadowToast.getTextOfLatestToast());
            assertEquals("1111", profile("101").get("loginPin").getAsString());

            // age rating: Alex (18) sees Night Watch (16); for Sam (12) its options only unlock
            Program nightWatch = cinema("Night Watch");
            assertFalse(ParentalControl.isLocked(nightWatch));
            background(() -> {
                for (User user : UserManager.getInstance().getUsers()) {
                    if (user.getProfileId() == 102) return UserManager.getInstance().login(user, "2222");
                }
                return false;
            });
            assertEquals("Sam", UserManager.getInstance().getCurrentUser().getName());
            assertEquals(Arrays.asList(ContentAction.PARENTAL_UNLOCK), actions(nightWatch));

            // Sam's settings: no parental PIN, autologin or profiles
            app.steps("tap:Home;wait:1000;tap:Settings;wait:2000");
            List<String> texts = AppLauncher.texts();
            assertTrue(texts.containsAll(Arrays.asList("Change PIN", "My authorization PIN", "Manage")));
            for (String entry : mainOnly) assertFalse(entry, texts.contains(entry));

            // an age rating of 0 locks nothing
            synchronized (app.middleware.data()) {
                profile("102").addProperty("ageRating", 0);
            }
            background(() -> {
                UserManager.getInstance().refreshCurrentUser();
                return true;
            });
            assertFalse(ParentalControl.isLocked(nightWatch));
        } finally {
            app.close();
        }
    }

    /** The first program of that title on Cinema from today on. */
    private static Program cinema(String title) throws Exception {
        for (int day = 0; day < 2; day++) {
            for (Program p : ContentCategory.getInstance().getPrograms("3", new java.util.Date(System.currentTimeMillis() + day * 86400000L))) {
                if (p.getTitle().equals(title)) return p;
            }
        }
        throw new AssertionError("No " + title + " on Cinema");
    }

    private static List<ContentAction> actions(Program program) {
        return ContentOptionsProvider.getInstance().getProgramActions(program.getProgramId(), null);
    }

    /** Room keeps its queries off the main thread. */
    private static <T> T background(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private JsonObject profile(String id) {
        JsonObject profile = app.middleware.data().profile(app.middleware.data().subscribers().get(0), id);
        assertNotNull(profile);
        return profile;
    }
}
