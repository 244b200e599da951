/*
 * Declares the recording service contract. It lists recordings, scheduled recordings, a channel's
 * recordings and series recordings, and creates recordings either from a program or from a
 * RecordingType with a content id. It also checks recorded status, fetches one recording with its
 * streams or media, deletes, stops and saves episodes, and reads quotas and per-channel
 * expiration. Every method except isRecordable and isRecorded declares RestApiException and
 * NoUserLoggedInException. Those two declare no checked exceptions at all, so they cannot report
 * server or login failures to their callers.
 */
package tv.fenlebex.library.managers.content.api.recording;

import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.configuration.api.ConfigurationException;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.details.ChannelExpiration;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingQuotas;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingDetails;
import tv.fenlebex.library.managers.exceptions.InvalidActionException;
import tv.fenlebex.library.managers.license.api.LicenseException;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface RecordingManager {

    List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException;
    List<RecordingItem> getScheduledRecordings() throws RestApiException, NoUserLoggedInException;
    List<RecordingItem> getChannelRecordings(String channelId) throws RestApiException, NoUserLoggedInException;
    List<SeriesRecordingDetails> getSeriesRecordings() throws RestApiException, NoUserLoggedInException;

    /**
     * Schedules by program and returns nothing; record instead takes a type and returns
     * the created item.
     */
    void scheduleProgramRecording(String programId, String channelId) throws RestApiException, NoUserLoggedInException,
            ProgramNotFoundException, RecordingNotAllowedException, LicenseException, RecordingAlreadySetException;
    /**
     * The widest contract here: besides login and REST failures, it declares failures for license,
     * configuration, recording permission, program and channel lookup, an existing recording, an
     * instant recording already in progress, quota, parental lock and missing purchase.
     */
    RecordingItem record(RecordingType type, String contentId) throws RestApiException, NoUserLoggedInException,
            LicenseException, ConfigurationException, RecordingNotAllowedException, ProgramNotFoundException,
            ChannelNotFoundException, RecordingAlreadySetException, InstantRecordingAlreadyInProgressException,
            QuotaExceededException, ContentParentalyLockedException, ContentNotPurchasedException;
    /**
     * Takes a whole Program, whereas isRecorded takes only a program id.
     */
    boolean isRecordable(Program program);
    boolean isRecorded(String programId);
    /**
     * A series is looked up by its series id together with a channel id; getSeriesRecording takes
     * the same pair.
     */
    boolean isSeriesRecorded(String seriesId, String channelId) throws RestApiException, NoUserLoggedInException;

    /**
     * Looks up by program id and can also fail on license, program or channel lookup.
     */
    RecordingItem getRecordingForProgram(String programId) throws LicenseException, RestApiException, NoUserLoggedInException,
            ProgramNotFoundException, ChannelNotFoundException;
    SeriesRecordingDetails getSeriesRecording(String seriesId, String channelId) throws RestApiException,
            NoUserLoggedInException, ContentNotFoundException;
    /**
     * Takes a recording id and declares the same exceptions as getRecordingById.
     */
    RecordingItem getRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException;
    RecordingItem getRecordingById(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException;
    /**
     * Looks up streams by recording id; getRecordingMedia instead takes a content id and can also
     * fail on license, program or channel lookup.
     */
    List<MediaResource> getRecordingStreams(String recordingId) throws RestApiException, NoUserLoggedInException,
            RecordingNotFoundException;
    List<MediaResource> getRecordingMedia(String contentId) throws LicenseException, RestApiException,
            NoUserLoggedInException, ProgramNotFoundException, ChannelNotFoundException;

    void deleteRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException;
    /**
     * Declares the same exceptions as deleteRecording plus InvalidActionException.
     */
    void stopRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException,
            InvalidActionException;

    RecordingQuotas getQuotas() throws NoUserLoggedInException, RestApiException;
    /**
     * Takes a channel id and can fail on license or channel lookup; updateRecordingOptions takes a
     * channel id together with an expiration time given as a string.
     */
    ChannelExpiration getChannelExpiration(String channId) throws RestApiException, NoUserLoggedInException,
            LicenseException, ChannelNotFoundException;
    void updateRecordingOptions(String channId, String expirationTime) throws RestApiException,
            NoUserLoggedInException, ContentNotFoundException;
    /**
     * Takes a recording id and, beyond login and REST failures, declares content, license and
     * recording lookup failures.
     */
    void saveEpisode(String recordingId) throws RestApiException, NoUserLoggedInException,
            ContentNotFoundException, LicenseException, RecordingNotFoundException;

}
