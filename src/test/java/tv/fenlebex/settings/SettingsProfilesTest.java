package tv.fenlebex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.settings.views.settingitem.SettingSwitchItemLayout;
import tv.mult.fasternet.mobile.R;

/**
 * Personal and profile screens, and the confirm dialog for deleting a profile: About me and the defaults reach
 * the middleware; the main profile creates a profile (not with an empty name), hides a channel from
 * it and deletes it after confirming.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsProfilesTest {

    private AppLauncher app;

    @Test
    public void personalSettingsAndProfiles() throws Exception {
        app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;tap:Settings;wait:2000;key:BACK");

            // About me: a new name and the second avatar
            app.steps("tap:edit_text;key:MOVE_END;key:DEL;key:DEL;key:DEL;key:DEL;type:Alexandra;ime:DONE;wait:1500");
            app.steps("tap:spinner;wait:500;key:DPAD_DOWN;key:DPAD_DOWN;key:DPAD_CENTER;wait:1500");
            assertEquals("Alexandra", profile("101").get("name").getAsString());
            assertEquals(2, profile("101").get("idAvatar").getAsInt());

            // Defaults: saved when the next screen opens
            app.steps("tap:Defaults;wait:1500;tap:5 min;wait:300;tap:10 min;wait:1500");
            switchOf("Auto subtitle").performClick();
            app.steps("tap:About me;wait:1500");
            assertEquals(10, profile("101").get("autoReminderTime").getAsInt());
            assertTrue(profile("101").get("autoSub").getAsBoolean());

            // the settings menu shows the new name when it opens again
            app.steps("tap:Home;wait:1000;tap:Settings;wait:2000");
            assertEquals(R.id.title, AppLauncher.find("Alexandra").getId());

            // an empty name is refused
            app.steps("tap:Add user;wait:500;tap:edit_text;ime:DONE;wait:1500");
            assertEquals("The profile was not created", ShadowToast.getTextOfLatestToast());

            // a new profile: its login PIN is shown and it joins the menu
            app.steps("tap:Add user;wait:500;tap:edit_text;type:Kim;ime:DONE;wait:2000");
            JsonObject kim = StubData.find(app.middleware.data().subscribers().get(0).getAsJsonArray("profiles"), "name", "Kim");
            assertNotNull(kim);
            assertTrue(AppLauncher.texts().contains(kim.get("loginPin").getAsString()));
            assertTrue(AppLauncher.texts().contains("123456"));

            // its settings open behind the parental PIN; News 24 is hidden from it
            app.steps("tap:Kim;wait:300;key:DPAD_DOWN;type:0000;tap:Verify;wait:2000;tap:switch_checkbox;tap:About me;wait:1500");
            assertEquals("[\"1\"]", kim.get("hiddenChannels").toString());

            // deleting asks first: Cancel keeps the profile, OK deletes it
            app.steps("tap:Kim;wait:300;key:DPAD_DOWN;type:0000;tap:Verify;wait:2000;tap:delete_button;wait:300;tap:Cancel;wait:500");
            assertNotNull(profile(kim.get("idProfile").getAsString()));
            app.steps("tap:delete_button;wait:300;tap:OK;wait:2000;tap:Cancel;wait:500");
            assertNull(profile(kim.get("idProfile").getAsString()));
            assertFalse(AppLauncher.texts().contains("Kim"));
        } finally {
            app.close();
        }
    }

    /** The switch of the settings row with that label. */
    private static View switchOf(String label) {
        View row = AppLauncher.find(label);
        while (!(row instanceof SettingSwitchItemLayout)) row = (View) row.getParent();
        return row.findViewById(R.id.switch_checkbox);
    }

    private JsonObject profile(String id) {
        return app.middleware.data().profile(app.middleware.data().subscribers().get(0), id);
    }
}
