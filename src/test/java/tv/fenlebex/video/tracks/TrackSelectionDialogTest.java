/*
 * Opens the track dialog on the Docs channel, whose stream is channel 5, with key code 185, and
 * picks "de" first in the subtitle list and then in the audio list. After each pick it checks the
 * player side: the stream log for the subtitle, MediaPlayerManager's selected audio track for the
 * sound. It also checks the stored side, where the stub middleware's data for profile 101 holds a
 * channelChanges entry for channel 5 with the chosen language.
 */
package tv.fenlebex.video.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.media.api.mediaplayer.AvailableTracks;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;

/**
 * The subtitle key lists the stream's subtitle languages, and its other tab the sound
 * languages; picking one switches the player to that track and keeps it as the profile's subtitle
 * or audio language for the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackSelectionDialogTest {

    @Test
    public void subtitleAndAudioLanguagePickedForTheChannel() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN + ";tap:OK;tap:OK;key:BACK;tap:Channels;wait:2000;tap:Docs;wait:2000;key:185;wait:1000");
            assertTrue(AppLauncher.texts().contains("Available subtitles"));
            assertTrue(AppLauncher.texts().contains("en"));
            assertTrue(AppLauncher.texts().contains("de"));

            app.steps("tap:de;wait:3000");
            // The pick must make the player request channel 5's live playlist again with the
            // chosen media language.
            assertTrue(app.middleware.data().array("streamLog").toString().contains("/streams/5/live.m3u8?media=de"));
            // Profile 101 of the first stub subscriber is the one signed in; its channelChanges
            // array is fetched once and searched again after the audio pick.
            JsonArray changes = StubData.find(app.middleware.data().subscribers().get(0).getAsJsonArray("profiles"), "idProfile", "101")
                    .getAsJsonArray("channelChanges");
            assertEquals("de", StubData.find(changes, "id", "5").get("subtitleLanguage").getAsString());

            // The dialog opens on subtitles again, so the audio tab has to be tapped each time.
            app.steps("key:185;wait:1000;tap:Available audios;wait:1000");
            // The dialog title is what tells which list is showing, since both list the same two
            // languages.
            assertEquals("Available audios", ((TextView) AppLauncher.find("alertTitle")).getText().toString());
            assertTrue(AppLauncher.texts().contains("en"));
            assertTrue(AppLauncher.texts().contains("de"));

            app.steps("tap:de;wait:3000");
            AvailableTracks audios = MediaPlayerManager.getInstance().getAudioTracks();
            // Reads the language of the track at the player's selected index, not just that a "de"
            // track exists.
            assertEquals("de", audios.getTracks().get(audios.getSelectedIndex()).getLanguage());
            assertEquals("de", StubData.find(changes, "id", "5").get("audioLanguage").getAsString());
        } finally {
            app.close();
        }
    }
}
