/*
 * Contract for a player backend: prepare a stream by url and protocol, optionally set up DRM from
 * an mpd url, and then drive playback, tracks and volume. Track lists come back as
 * AvailableTracks, and the change methods take an index into those lists.
 */
package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.io.IOException;

import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;

/**
 * Interface for media player with minimal playback functionality
 */
public interface MediaPlayer2 {

    boolean isPrepared();

    void prepareStream(String url, StreamProtocol streamProtocol) throws IOException;

    void initDrm(String mpdUrl) throws DRMException;

    void resume();

    void pause();

    void stop();

    AvailableTracks getAvailableAudioStreams();

    AvailableTracks getAvailableSubtitleStreams();

    void changeAudioStream(int selectedIndex);

    void changeSubtitleStream(int selectedIndex);

    void release();

    void reset();

    void play();

    /**
     * Position and duration are int milliseconds, while the seek arguments are long.
     */
    int getCurrentPosition();

    int getDurationInMillis();

    void seekTo(long positionInMilliseconds, long currentTime);

    void setVolume(float leftVolume, float rightVolume);

}
