package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.util.List;

import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.json.ChannelDetails;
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
     * @return true if the content has been prepared for playing, otherwise false
     * @throws PlayerPlayCommandException
     * @throws ContentNotPurchasedException
     * @throws ContentParentalyLockedException
     */
    boolean playContent(ContentType contentType, String contentId)
            throws PlayerPlayCommandException, ContentNotPurchasedException, ContentParentalyLockedException,
            ProgramBarredException, PlayoutOnMobileNetworkException;

    /**
     * @param contentType the type of the content
     * @param contentId   the ID of the content
     * @param position    the position in milliseconds denoting where the player should start play the content
     * @return true if the content has been prepared for playing, otherwise false
     * @throws PlayerPlayCommandException
     * @throws ContentNotPurchasedException
     * @throws ContentParentalyLockedException
     */
    boolean playContentAt(ContentType contentType, String contentId, Long position)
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
    void playChannel(String channelId);

    /**
     * The index points into the streams list returned by getAvailableSubtitleStreams().
     */
    void setSubtitleStream(int selectedIndex);

    /**
     * The index points into the streams list returned by getAvailableAudioStreams().
     */
    void setAudioStream(int selectedIndex);

    /**
     * Timeshift the 'live' channel
     *
     * @param offsetMode
     * @param offset
     */
    void seekTo(SeekMode offsetMode, long offset);

    /**
     * Returns a long, while MediaPlayer2.getCurrentPosition returns an int.
     */
    long getPosition();

    /**
     * The offset mode is a String here, unlike seekTo, which takes SeekMode. The result is one
     * TimeshiftHistory entry.
     */
    TimeshiftHistory getChannel(String offsetMode) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException;

    ChannelDetails getCurrentChannel();

    String getCurrentContentId();

    /**
     * Stops the content playback
     */
    void stopPlayback();

    /**
     * Declares every exception that playContent does, plus PlayerResumeCommandException, so
     * callers must handle play failures here as well.
     */
    boolean resumePlayback()
            throws PlayerResumeCommandException, PlayerPlayCommandException, ContentNotPurchasedException,
            ContentParentalyLockedException, ProgramBarredException, PlayoutOnMobileNetworkException;

    void pausePlayback();

    /**
     * Closes the player
     */
    void closePlayer();

    /**
     * Returns the layout wrapper. Its getView() gives the Android View to attach.
     */
    PlayerViewLayout getPlayerView();

    /**
     * Returns PlayerView objects, not StreamProtocol values, whatever the name suggests.
     */
    List<PlayerView> getStreamProtocols();

    AvailableTracks getAvailableSubtitleStreams();

    AvailableTracks getAvailableAudioStreams();

    String getCurrentUrl();

    /**
     * Resetting is separate from stopPlayback and closePlayer, which are declared as their own
     * calls.
     */
    void resetPlayer();

    /**
     * Seeks in the given direction starting from the given time
     *
     * @param direction which direction to jump to
     * @param offset time unit which should be added or subtracted from the current time
     * @param timeToSeekFrom time to use as a starting point for seeking
     * @return the new position
     */
    long seekTo(SeekDirection direction, long offset, long timeToSeekFrom);
}
