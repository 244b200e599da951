package tv.fenlebex.library.managers.player;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;

/**
 * TV player. Its controls are abstract to players, except the abstract NativeSurfaceView on which
 * enclosed players render
 *
 */
public interface Player {

    /**
     * Returns programs for the given date and channels
     * 
     * @param date
     * @param channelIds
     * @return
     */
    List<Program> getPrograms(Date date, Collection<String> channelIds);

    /**
     * Build the player from playbackpipeline with playerview
     *
     * @param playbackpipeline
     * @param surfaceView
     * @param cachedView
     * @param x
     * @param y
     * @return
     */
     MediaPlayer2 createPlayer(MediaPlayerManager playbackpipeline, NativeSurfaceView surfaceView, PlayerView cachedView, int x, int y);

    /**
     * Start playing
     */
    void start();

    /**
     * Add a new player listener to listen to player events
     */
    void addListener(PlayerListener listener);

    /**
     * Stops the player
     */
    void stop();

    /**
     * Releases the player
     */
    void release();

    /**
     * Retrieve the current media player
     *
     * @return
     */
    PlayerView getMediaPlayer();

    /**
     * Is the player playing
     * @return
     */
    boolean isPlaying();

    /**
     * return current playing Url
     * @return
     */
    String getCurrentUrl();

    /**
     * return the title of current playing URI
     * @return
     */
    String getCurrentTitle();
}
