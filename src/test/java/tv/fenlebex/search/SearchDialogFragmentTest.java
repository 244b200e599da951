/*
 * Signs in, opens search from the menu icon and walks through its cases in order: an empty query
 * brings up no result tabs, the microphone sends a speech-recognition intent out of the app, and a
 * typed query fills four tabs. A result from each tab is then opened, with BACK returning to the
 * results between them.
 */
package tv.fenlebex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.speech.RecognizerIntent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;

/**
 * Search from the menu's search icon; an empty query searches nothing; the microphone
 * hands off to the system's speech recognizer; typed text shows program, movie and YouTube
 * results in their tabs; a program opens its options, a movie its product options, a YouTube
 * video the video app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchDialogFragmentTest {

    @Test
    public void searchAndOpenResults() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);
            // Confirming with the field still empty must bring up no result tabs; the missing LIVE
            // TV tab shows it.
            app.steps("tap:OK;tap:OK;key:BACK;tap:menu_search_icon;wait:1000;tap:search_confirm_arrow;wait:1000");
            assertNull(AppLauncher.find("LIVE TV"));
            app.steps("tap:search_mic_icon");
            // app.outside collects the intents sent out of the app, so its last entry is what the
            // microphone tap launched.
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, app.outside.get(app.outside.size() - 1).getAction());

            app.steps("tap:search_input_edittext;type:long road;tap:search_confirm_arrow;wait:4000");
            for (String tab : new String[]{"ALL", "LIVE TV", "MOVIES", "YOUTUBE"}) {
                assertTrue(tab, AppLauncher.find(tab) != null);
            }
            // One title, The Long Road, comes back both as a program and as a movie, so each tab's
            // result is checked by its own item view.
            assertEquals("The Long Road", ((TextView) AppLauncher.find("program_item_title")).getText().toString());
            assertEquals("The Long Road", ((TextView) AppLauncher.find("movie_item_title")).getText().toString());
            assertTrue(AppLauncher.texts().contains("The Long Road - Official Trailer"));

            // The LIVE TV tab is tapped first so the program result is the one opened; Cinema and
            // the synopsis show its options.
            app.steps("tap:LIVE TV;tap:program_item_title;wait:3000");
            assertTrue(AppLauncher.texts().contains("Cinema"));
            assertTrue(AppLauncher.texts().contains("Two friends cross the country."));
            app.steps("key:BACK;wait:500;tap:MOVIES;tap:movie_item_title;wait:3000");
            assertTrue(AppLauncher.texts().contains("Watch trailer"));
            app.steps("key:BACK;wait:500;tap:YOUTUBE;tap:The Long Road - Official Trailer");
            // The YouTube result leaves the app, so it is checked by the watch URL on the last
            // outgoing intent.
            assertEquals("https://www.youtube.com/watch?v=vLongRoad01", app.outside.get(app.outside.size() - 1).getDataString());
        } finally {
            app.close();
        }
    }
}
