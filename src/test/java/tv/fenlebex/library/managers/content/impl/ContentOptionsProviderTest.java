/*
 * Each access rule is checked through playback: startPlayback must throw the expected exception,
 * and checkPlaybackAllowed, which throws on a refusal, must pass for the allowed case. Before
 * sign-in the test edits the middleware's JSON data, and later it changes the current user's
 * rating and pending flag and sets them back. Resume points are tried first through
 * BookmarkManagerImpl and then through taps and keys in the running app. Every step shares one
 * launched app and its data.
 */
package tv.fenlebex.library.managers.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.InvalidParameterException;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.bookmarks.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerController;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * The rules checked before anything plays, and where resume bookmarks are kept: a film not bought
 * is refused (a bought one plays), a program rated above the profile's age is locked (one rated at
 * it is not), a barred program refuses its channel, the Wi-Fi-only setting refuses playout on a
 * mobile network, and no resume point is kept in a film's first seconds or near its end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentOptionsProviderTest {

    /**
     * Runs as a single method, so each step relies on the state the earlier ones leave behind,
     * such as the signed-in profile and the edited channel data.
     */
    @Test
    public void accessRulesAndBookmarkLimits() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            // The data edits hold the data object's monitor, as the later offset edit does, so
            // code that synchronizes on the same object never sees them half made.
            synchronized (app.middleware.data()) {
                // Alex's profile rated 12, and everything on Music Hits barred
                app.middleware.data().array("subscribers").get(0).getAsJsonObject().getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("ageRating", 12);
                // This changes the seventh channel entry, and the channel "7" check below expects
                // ProgramBarredException from its programs.
                for (JsonElement p : app.middleware.data().array("channels").get(6).getAsJsonObject().getAsJsonArray("programs")) p.getAsJsonObject().addProperty("barred", true);
            }
            // Sign-in comes after the edits, so the profile rating and barred programs are already
            // in the data it loads.
            app.steps(AppLauncher.SIGN_IN);
            PlayerController player = MediaPlayerManager.getInstance();
            ContentOptionsProvider rules = (ContentOptionsProvider) ContentOptionsProvider.getInstance();

            try {
                // A film not bought must fail with ContentNotPurchasedException, whose status says
                // it can still be bought.
                player.startPlayback(ContentType.MOVIE, "media-4", null);
                fail("played a film not bought");
            } catch (ContentNotPurchasedException e) {
                assertEquals(Availability.PURCHASABLE, e.getStatus());
            }
            // No exception here means the bought film is allowed.
            rules.checkPlaybackAllowed("media-5", ContentType.MOVIE);

            Program rated16 = null, rated12 = null;
            // Keeps the last program of channel 3 today rated 16 and the last rated 12. If either
            // rating is missing, the variable stays null and the test fails with a
            // NullPointerException below.
            for (Program p : ContentCategory.getInstance().getPrograms("3", new Date())) {
                if (p.getAgeRating() == 16) rated16 = p;
                if (p.getAgeRating() == 12) rated12 = p;
            }
            try {
                player.startPlayback(ContentType.PROGRAM, rated16.getProgramId(), null);
                fail("played a program above the profile's age rating");
            } catch (ContentParentalyLockedException expected) {
            }
            rules.checkPlaybackAllowed(rated12.getProgramId(), ContentType.PROGRAM);
            // a profile rated 7 still sees an unrated program on channel number 8
            UserManager.getInstance().getCurrentUser().setAgeRating(7);
            // The channel object is attached before isLocked is asked about the first program of
            // channel 8 today.
            Program unrated = ContentCategory.getInstance().getPrograms("8", new Date()).get(0);
            unrated.setChannel(ContentManager.getInstance().getChannel("8"));
            assertFalse(ParentalControl.isLocked(unrated));
            // Rating 12 is restored so the channel checks below run under the profile's original
            // rating.
            UserManager.getInstance().getCurrentUser().setAgeRating(12);

            try {
                // Every program of this channel was marked barred above.
                player.startPlayback(ContentType.CHANNEL, "7", null);
                fail("played a channel airing a barred program");
            } catch (ProgramBarredException expected) {
            }

            // With pending set and a mobile network still connected in the emulated device,
            // channel 1 must be refused.
            UserManager.getInstance().getCurrentUser().setPending(true);
            try {
                player.startPlayback(ContentType.CHANNEL, "1", null);
                fail("played on a mobile network with Wi-Fi only set");
            } catch (PlayoutOnMobileNetworkException expected) {
            }
            // Disconnects every mobile network in Robolectric's shadow connectivity manager, after
            // which the same channel must be allowed even with pending still set.
            ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : network.getAllNetworks()) {
                if (network.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_MOBILE) {
                    Shadows.shadowOf(network.getNetworkInfo(n)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
                }
            }
            rules.checkPlaybackAllowed("1", ContentType.CHANNEL);
            UserManager.getInstance().getCurrentUser().setPending(false);

            // An empty array under key 101 receives the bookmarks that setBookmark writes, so the
            // test can read them back.
            JsonArray bookmarks = new JsonArray();
            app.middleware.data().object("mediaBookmarks").add("101", bookmarks);
            try {
                // An offset of 5 seconds is refused and an offset of 6 is stored, so the start
                // limit lies between them.
                BookmarkManagerImpl.getInstance().setBookmark("media-1", ContentType.MOVIE, 5, BookmarkType.SYSTEM);
                fail("kept a resume point at the start");
            } catch (InvalidParameterException expected) {
            }
            BookmarkManagerImpl.getInstance().setBookmark("media-1", ContentType.MOVIE, 6, BookmarkType.SYSTEM);
            assertEquals(6, bookmarks.get(0).getAsJsonObject().get("offset").getAsInt());

            // The Long Road (6000 s) resumed just before its end and paused there keeps no resume point.
            int end = 6000 - ConfigurationManager.getInstance().get("local.SYSTEM_BOOKMARK_END_LIMIT", Integer.class) + 5;
            // end lies 5 seconds inside the end limit. For example, a limit of 60 gives 6000 - 60
            // + 5 = 5945.
            synchronized (app.middleware.data()) {
                bookmarks.get(0).getAsJsonObject().addProperty("offset", end);
            }
            // Opens the film from Video, plays it from the seeded offset, then goes back and
            // pauses so the app has a chance to save a position.
            app.steps("tap:OK;tap:OK;key:BACK;tap:Video;wait:3000;tap:The Long Road;wait:3000;tap:Play;wait:3000;key:BACK;key:MEDIA_PLAY_PAUSE;wait:2000");
            String position = ((TextView) AppLauncher.find("progress_time_upper")).getText().toString();
            // Builds "1:MM:SS" from end (5945 gives 99 - 60 = 39 and 45 seconds, "1:39:05") and
            // compares it as a string. This works because both strings have the same width, which
            // assumes end falls within the second hour.
            assertTrue(position, position.compareTo(String.format("1:%02d:%02d", end / 60 - 60, end % 60)) >= 0);
            // Every entry still holds end, so pausing near the end wrote no new offset.
            for (int i = 0; i < bookmarks.size(); i++) assertEquals(end, bookmarks.get(i).getAsJsonObject().get("offset").getAsInt());
        } finally {
            // Closing in finally shuts the app down even when an assertion fails.
            app.close();
        }
    }
}
