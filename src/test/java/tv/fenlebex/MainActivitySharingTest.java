package tv.fenlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.utils.SharingPageData;

/**
 * A shared link opens the app at its content after the profile logs in: a movie link
 * (.../movies/<content info id>) shows the movie's options, a program link
 * (.../live-programs/<id>) the program's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivitySharingTest {

    private static final String LOGIN = "tap:Sam;tap:Alex;type:1111;key:ENTER;wait:4000";

    @Test
    public void movieAndProgramLinks() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            app.steps("tap:OK;tap:OK;link:http://127.0.0.1/movies/info-1;wait:2000");
            SharingPageData page = app.current().getIntent().getParcelableExtra("SHARING_PAGE");
            assertEquals("info-1", page.getPageKey());

            app.steps(LOGIN);
            assertEquals(MainActivity.class, app.current().getClass());
            assertTrue(AppLauncher.texts().contains("Two brothers drive across the country to bury their father."));
            assertTrue(AppLauncher.texts().contains("Play"));

            // the program on now on News 24 (a channel's id names its current program)
            app.steps("link:http://127.0.0.1/live-programs/1;wait:2000;" + LOGIN);
            assertTrue(AppLauncher.texts().contains("Watch live"));
            assertEquals("1", ((TextView) AppLauncher.find("program_options_channel_number")).getText().toString());
        } finally {
            app.close();
        }
    }
}
