package tv.fenlebex.library.managers.device.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.fling.FlingView;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.api.model.UserDevice;

/**
 * A program's options fling its channel to the subscriber's set-top box (a command the
 * middleware passes on) and to a cast device, whose playback the controls then drive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlingManagerTest {

    @Test
    public void flingToSetTopBoxAndToCastDevice() throws Exception {
        AppLauncher app = new AppLauncher();
        app.open();
        try {
            StubData data = app.middleware.data();
            // this device is registered as a tablet, which casts; a cast device is on the network
            app.steps("device:ANDROID_TABLET;" + AppLauncher.SIGN_IN + ";tap:OK;tap:OK;cast:Kitchen TV");

            // the Docs program on now is recorded: the one of the server's start, or the next if Docs moved on since
            Program onNow = ContentCategory.getInstance().getCurrentProgram("5");
            if (!RecordingManager.getInstance().isRecorded(onNow.getProgramId())) RecordingManager.getInstance().record(RecordingType.PROGRAM, onNow.getProgramId());
            // Docs plays; the options of its program, which is being recorded, offer Fling; the picker lists the set-top box and the cast device
            app.steps("tap:Channels;wait:3000;tap:Docs;wait:3000;key:BACK;key:2031;wait:4000;tap:help_view_text;tap:help_view_text");
            app.steps("tap:Fling;wait:6000");
            touch("Living room");
            app.run(2000);
            JsonObject command = data.array("pushMessages").get(0).getAsJsonObject();
            assertEquals("STB-LIVINGROOM-01", command.get("deviceUid").getAsString());
            assertEquals("{\"command\":\"live-channel-change\",\"arguments\":[\"5\",\"true\"]}", command.get("body").toString());

            CastDevice kitchen = castDevice("Kitchen TV");
            app.steps("tap:Fling;wait:2000");
            touch("Kitchen TV");
            for (int i = 0; i < 40 && !status(kitchen).startsWith("2"); i++) app.run(100);
            assertEquals("2 {\"content_id\":\"5\",\"content_type\":1}", status(kitchen)); // playing the channel
            assertTrue(AppLauncher.texts().contains("Kitchen TV")); // the full controls name the device
            // with the options closed, a tap on the player shows its info, whose channel list opens the full controls
            app.steps("key:BACK;touch:640,500;tap:up_image");
            View bar = AppLauncher.find("fling_seek_bar");
            touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
            app.run(500);
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING + "", status(kitchen).substring(0, 1));
            app.steps("tap:fling_play_pause");
            assertEquals(MediaStatus.PLAYER_STATE_PAUSED + "", status(kitchen).substring(0, 1));
            app.steps("tap:fling_play_pause");
            assertEquals(MediaStatus.PLAYER_STATE_PLAYING + "", status(kitchen).substring(0, 1));

            // the session is restored when the app comes back; Back minimizes the controls (after closing what is open)
            app.steps("background:1000");
            assertTrue(AppLauncher.texts().contains("Kitchen TV"));
            for (int i = 0; i < 4 && AppLauncher.find("fling_minimized_title") == null; i++) app.steps("key:BACK");
            assertEquals("5", ((TextView) AppLauncher.find("fling_minimized_title")).getText().toString());
            app.steps("tap:fling_minimized_title"); // switches back from the cast device
            assertEquals(MediaStatus.PLAYER_STATE_IDLE + "", status(kitchen).substring(0, 1));
            assertNull(AppLauncher.find("fling_minimized_title"));
        } finally {
            app.close();
        }
    }

    /** The cast device that the fling view's target of that name stands for. */
    private static CastDevice castDevice(String name) {
        android.support.v7.media.MediaRouter router = android.support.v7.media.MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        for (android.support.v7.media.MediaRouter.RouteInfo route : router.getRoutes()) {
            if (name.equals(route.getName())) return CastDevice.getFromBundle(route.getExtras());
        }
        throw new AssertionError("No cast device " + name);
    }

    /** The player state and loaded media of the cast device, as another sender sees them. */
    private static String status(CastDevice device) {
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Cast.API, new Cast.CastOptions.Builder(device, new Cast.Listener()).build()).build();
        client.connect();
        RemoteMediaPlayer player = new RemoteMediaPlayer();
        player.requestStatus(client);
        MediaStatus status = player.getMediaStatus();
        return status == null ? "none" : status.getPlayerState() + " " + player.getMediaInfo().getCustomData();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches the circle the fling view draws for the named device. */
    private static void touch(String device) throws Exception {
        FlingView view = (FlingView) AppLauncher.find("fling_view");
        Field targets = FlingView.class.getDeclaredField("targets");
        targets.setAccessible(true);
        for (Object target : (List<?>) targets.get(view)) {
            Field deviceField = target.getClass().getField("device");
            Field pointField = target.getClass().getField("point");
            deviceField.setAccessible(true);
            pointField.setAccessible(true);
            if (device.equals(((UserDevice) deviceField.get(target)).getDescription())) {
                Point p = (Point) pointField.get(target);
                touch(view, p.x, p.y);
                return;
            }
        }
        throw new AssertionError("No target " + device);
    }
}
