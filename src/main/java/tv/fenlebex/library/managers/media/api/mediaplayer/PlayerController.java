package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.util.List;

import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents the central functionality provided by player when it comes to controlling content playback
 */
public interface PlayerController {

    /**
     * @param contentType the type of the content
     * @param contentId   the ID of the content
     * @param position    the position in seconds denoting where the player should start play the content, or null
     * @return true if the content has been prepared for playing, otherwise false
     * @throws PlayerPlayCommandException
     * @throws ContentNotPurchasedException
     * @throws ContentParentalyLockedException
     */
    boolean startPlayback(ContentType contentType, String contentId, Long position)
            throws PlayerPlayCommandException, ContentNotPurchasedException, ContentParentalyLockedException,
            ProgramBarredException, PlayoutOnMobileNetworkException;

    /**
     * @param programId the ID of the program
     * @throws RestApiException
     * @throws NoUserLoggedInException
     * @throws ProgramNotFoundException
     */
    void playProgram(String programId)
            throws RestApiException, NoUserLoggedInException, ProgramNotFoundException;

    /**
     * @param channelId  the ID of the channel
     */
    void clearTimeshiftHistory(String channelId);

    /**
     * The index is a stream id from the tracks returned by getSubtitleTracks().
     */
    void selectSubtitleTrack(int selectedIndex);

    /**
     * The index is a stream id from the tracks returned by getAudioTracks().
     */
    void selectAudioTrack(int selectedIndex);

    /**
     * Timeshift the 'live' channel
     *
     * @param offsetMode
     * @param offset
     */
    void seek(SeekMode offsetMode, long offset);

    /**
     * Returns whole seconds as a long, while MediaPlayer2.getCurrentPosition returns int
     * milliseconds.
     */
    long getCurrentPosition();

    /**
     * The result is the one TimeshiftHistory entry remembered for the channel, or null.
     */
    TimeshiftHistory getTimeshiftHistory(String channelId) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException;

    ChannelDetails getCurrentChannel();

    String getCurrentContentId();

    /**
     * Pauses the content playback
     */
    void pause();

    /**
     * Declares every exception that startPlayback does, plus PlayerResumeCommandException, so
     * callers must handle play failures here as well.
     */
    boolean resume()
            throws PlayerResumeCommandException, PlayerPlayCommandException, ContentNotPurchasedException,
            ContentParentalyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException;

    /**
     * Stops the content playback
     */
    void stop();

    /**
     * Closes the player
     */
    void release();

    /**
     * Returns the layout wrapper. Its getView() gives the Android View to attach.
     */
    PlayerViewLayout getPlayerLayout();

    /**
     * Returns the PlayerView objects shown next to the main player, such as subtitle layouts.
     */
    List<PlayerView> getSecondaryPlayers();

    AvailableTracks getSubtitleTracks();

    AvailableTracks getAudioTracks();

    String getCurrentUrl();

    /**
     * Resetting is separate from stop and release, which are declared as their own calls.
     */
    void resetPlayer();

    /**
     * Works out the position a seek in the given direction leads to, without seeking
     *
     * @param direction which direction to jump to
     * @param currentPosition time to use as a starting point for seeking, in milliseconds
     * @param duration the end of the seekable range, in milliseconds
     * @return the new position
     */
    long calculateSeekPosition(SeekDirection direction, long currentPosition, long duration);

    /**
     * Called by the player when the surface it renders on has been destroyed
     */
    void onSurfaceReleased();

    /**
     * Ends the advertisement break being played and goes on with the content
     */
    void skipAdvertisement();
}
