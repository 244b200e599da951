package tv.fenlebex;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's sound output (robolectric.properties): it plays what it was given at the track's
 * sample rate while playing, as a device does, not all at once, so that a player timed by its
 * sound keeps to the clock.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long played;
    private long since = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        if (since >= 0) {
            long now = SystemClock.elapsedRealtime();
            played = Math.min(super.getPlaybackHeadPosition(), played + (now - since) * track.getSampleRate() / 1000);
            since = now;
        }
        return (int) played;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        since = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void pause() {
        getPlaybackHeadPosition();
        since = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        played = 0;
    }
}
