/*
 * Manages the current user's recordings, series recordings, storage quota and per-channel
 * time-shift settings by calling the middleware over REST. Each public method gets the user from
 * UserManager, builds a URL from a configuration key through buildUrl, calls RestApiClient and
 * wraps each RecordingInfo in a RecordingItem. Lookups by program, channel, id or state fetch the
 * whole list again through getRecordings and filter it here. Creating a recording runs in this
 * order: license checks, program or channel checks, the parental-lock check, the purchase check
 * and the quota check, then createRecording posts the request and dispatches RECORDING_STARTED.
 * The singleton reference is the only field, so calls share no other state.
 */
package tv.fenlebex.library.managers.content.impl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.recording.InstantRecordingAlreadyInProgressException;
import tv.fenlebex.library.managers.content.api.recording.QuotaExceededException;
import tv.fenlebex.library.managers.content.api.recording.RecordingAlreadySetException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotAllowedException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.details.ChannelExpiration;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingInfo;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingQuotas;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingDetails;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingMap;
import tv.fenlebex.library.managers.content.lists.RecordingFolder;
import tv.fenlebex.library.managers.content.lists.RecordingList;
import tv.fenlebex.library.managers.content.lists.RecordingMap;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.RecordingEvent;
import tv.fenlebex.library.managers.exceptions.InvalidActionException;
import tv.fenlebex.library.managers.license.api.LicenseException;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Recordings of the logged-in user, read from and written to the middleware: single and series
 * recordings, instant recordings of a channel, time-shifted programs, the storage quota and the
 * time-shift window of each channel. Nothing is kept in memory, so every list reflects the server.
 */
public class RecordingManager implements tv.fenlebex.library.managers.content.api.recording.RecordingManager {

    /**
     * Log tag for the warnings written when isRecordable, isRecorded or isInTimeshiftWindow
     * swallow an exception.
     */
    private static final String TAG = "RecordingManager";

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static RecordingManager instance;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private RecordingManager() {
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each see null and create
     * separate instances.
     */
    public static synchronized RecordingManager getInstance() {
        if (instance == null) {
            instance = new RecordingManager();
        }
        return instance;
    }

    /**
     * Key of a series recording: the same series on another channel is another recording.
     */
    public static String buildKey(String seriesUid, String channelId) {
        // Example: buildKey("s1", "c7") gives "s1@c7". getSeriesRecording uses this key to index
        // the series map. A null argument becomes the text "null" in the key.
        return seriesUid + "@" + channelId;
    }

    /**
     * All recordings, recorded and scheduled, in the server's order.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException {
        // The user's region and profile ids fill the placeholders in the URL built below.
        User user = UserManager.getInstance().getCurrentUser();
        // The body is cast without a check to a list of RecordingInfo, so the RecordingList passed
        // as the target must hold that element type.
        List<RecordingInfo> infos = (List<RecordingInfo>) RestApiClient.getInstance().getCachedList(
                new RecordingList(), RecordingList.class, buildUrl(user, "local.RECORDINGS_URL"), null, true).getBody();
        List<RecordingItem> recordings = new ArrayList<>();
        // Wrapping keeps the server's order, and every filter below relies on this list.
        for (RecordingInfo info : infos) {
            recordings.add(new RecordingItem(info));
        }
        return recordings;
    }

    /**
     * Recordings that have not started yet.
     */
    @Override
    public List<RecordingItem> getScheduledRecordings() throws RestApiException, NoUserLoggedInException {
        List<RecordingItem> scheduled = new ArrayList<>();
        for (RecordingItem recording : getRecordings()) {
            // The comparison is strict, so a recording that starts exactly now is not counted as
            // scheduled. Clock.now() is read again for each item, so the cutoff can move while the
            // loop runs.
            if (recording.getStart().after(Clock.now())) {
                scheduled.add(recording);
            }
        }
        return scheduled;
    }

    /**
     * The scheduled recording of the program, or null when none is scheduled.
     */
    public RecordingItem getScheduledRecording(String programId) throws RestApiException, NoUserLoggedInException {
        // Returns the first match. A null programId throws NullPointerException here.
        for (RecordingItem recording : getScheduledRecordings()) {
            // Recordings with a null program id never match, and instant recordings are created
            // with a null program id.
            if (programId.equals(recording.getProgramId())) {
                return recording;
            }
        }
        return null;
    }

    /**
     * Fetches the full list on every call and keeps the recordings whose channel id equals the
     * argument. A null channelId throws NullPointerException.
     */
    @Override
    public List<RecordingItem> getChannelRecordings(String channelId) throws RestApiException, NoUserLoggedInException {
        List<RecordingItem> recordings = new ArrayList<>();
        for (RecordingItem recording : getRecordings()) {
            if (channelId.equals(recording.getChannelId())) {
                recordings.add(recording);
            }
        }
        return recordings;
    }

    /**
     * Recordings of the channel that are still being recorded.
     */
    public List<RecordingItem> getActiveRecordings(String channelId) throws RestApiException, NoUserLoggedInException {
        List<RecordingItem> recordings = new ArrayList<>();
        // record uses this to refuse a second instant recording while any recording on the channel
        // is still in progress.
        for (RecordingItem recording : getChannelRecordings(channelId)) {
            if (recording.isInProgress()) {
                recordings.add(recording);
            }
        }
        return recordings;
    }

    @Override
    public List<SeriesRecordingDetails> getSeriesRecordings() throws RestApiException, NoUserLoggedInException {
        List<SeriesRecordingDetails> series = new ArrayList<>();
        // The result follows the iteration order of the map returned by the server call.
        for (SeriesRecordingItem item : loadSeriesRecordings().getSeriesRecordingMap().values()) {
            series.add(new SeriesRecordingDetails(item));
        }
        return series;
    }

    @Override
    public SeriesRecordingDetails getSeriesRecording(String seriesId, String channelId) throws RestApiException,
            NoUserLoggedInException, ContentNotFoundException {
        // The key is built the same way as buildKey, so a series recorded on another channel is
        // not found here.
        SeriesRecordingItem item = loadSeriesRecordings().getSeriesRecordingMap().get(buildKey(seriesId, channelId));
        if (item == null) {
            throw new ContentNotFoundException("Series " + seriesId + " is not recorded on channel " + channelId);
        }
        return new SeriesRecordingDetails(item);
    }

    @Override
    public boolean isSeriesRecorded(String seriesId, String channelId) throws RestApiException, NoUserLoggedInException {
        // Asks the map directly instead of building a buildKey lookup.
        return loadSeriesRecordings().containsSeriesRecording(seriesId, channelId);
    }

    /**
     * Records every episode of the program's series on the channel.
     */
    public void recordSeries(String programId, String channelId) throws RestApiException, NoUserLoggedInException,
            LicenseException {
        // The license is checked before any request, so a missing license sends nothing to the
        // server.
        checkLicense(LicenseFeature.RECORDSERIES);
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("program_id", programId);
        params.add("channel_id", channelId);
        RestApiClient.getInstance().post(buildUrl(user, "local.SERIES_RECORDINGS_URL"), params);
        // The event has a null recording id because the post response is not read here.
        EventBus.getInstance().dispatch(EventType.RECORDING_STARTED, new RecordingEvent(null, channelId, RecordingType.SERIES));
    }

    /**
     * There is no license check and no event. The server is asked to delete by series_uid plus
     * channel_id.
     */
    public void deleteRecordedSeries(String seriesId, String channelId) throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("series_uid", seriesId);
        params.add("channel_id", channelId);
        RestApiClient.getInstance().delete(buildUrl(user, "local.SERIES_RECORDINGS_URL"), params);
    }

    @Override
    public void scheduleProgramRecording(String programId, String channelId) throws RestApiException, NoUserLoggedInException,
            ProgramNotFoundException, RecordingNotAllowedException, LicenseException, RecordingAlreadySetException {
        // Runs the license check, then the recordable and not-already-recorded checks, then the
        // create call. The created item is dropped. Unlike record, no parental-lock, purchase or
        // quota check runs.
        checkLicense(LicenseFeature.EPGPVR);
        checkProgramRecordable(ContentCategory.getInstance().getProgram(programId));
        createRecording(RecordingType.PROGRAM, programId, channelId);
    }

    /**
     * Creates a recording and returns it. For INSTANT the id is the channel's and the channel is
     * recorded from now on; for PROGRAM and TIMESHIFT it is the program's.
     */
    @Override
    public RecordingItem record(RecordingType type, String contentId) throws RestApiException, NoUserLoggedInException,
            LicenseException, RecordingNotAllowedException, ProgramNotFoundException, ChannelNotFoundException,
            RecordingAlreadySetException, InstantRecordingAlreadyInProgressException, QuotaExceededException,
            ContentParentalyLockedException, ContentNotPurchasedException {
        // SERIES is rejected before any license check or server call.
        if (type == RecordingType.SERIES) {
            throw new RecordingNotAllowedException("Series are recorded with recordSeries");
        }
        String channelId;
        ContentType contentType;
        if (type == RecordingType.INSTANT) {
            // For INSTANT the steps are: license, channel lookup, the channel's recording flag,
            // then no recording already in progress on the channel.
            checkLicense(LicenseFeature.INSTANTPVR);
            Channel channel = ContentManager.getInstance().getChannel(contentId);
            if (!channel.isRecordingEnabled()) {
                throw new RecordingNotAllowedException("Recording is not enabled on channel " + contentId);
            }
            // Any in-progress recording on the channel blocks, whatever its type.
            if (!getActiveRecordings(contentId).isEmpty()) {
                throw new InstantRecordingAlreadyInProgressException("Channel " + contentId + " is already being recorded");
            }
            channelId = contentId;
            contentType = ContentType.CHANNEL;
        } else {
            // TIMESHIFT needs the TIMESHIFTING feature. PROGRAM needs EPGPVR.
            checkLicense(type == RecordingType.TIMESHIFT ? LicenseFeature.TIMESHIFTING : LicenseFeature.EPGPVR);
            Program program = ContentCategory.getInstance().getProgram(contentId);
            // Only PROGRAM runs the recordable and duplicate checks. TIMESHIFT skips both.
            if (type == RecordingType.PROGRAM) {
                checkProgramRecordable(program);
            }
            // For program-based types the channel comes from the program, not from the caller.
            channelId = program.getChannelId();
            contentType = ContentType.PROGRAM;
        }
        // contentId is the channel id for INSTANT and the program id otherwise, and contentType is
        // set to match.
        ContentOptionsProvider.getInstance().checkParentalLock(contentId, contentType);
        ContentOptionsProvider.getInstance().checkPurchased(contentId, contentType);
        // TIMESHIFT never consumes quota here. A null permanent quota skips the check. A free
        // value of 0 or below rejects the request, and a value of 1 lets it through.
        if (type != RecordingType.TIMESHIFT) {
            RecordingQuotas quotas = getQuotas();
            if (quotas.getPermanent() != null && quotas.getPermanent().getFree() <= 0) {
                throw new QuotaExceededException("No free recording space left");
            }
        }
        // INSTANT sends a null program_id, so the server records the channel itself.
        return createRecording(type, type == RecordingType.INSTANT ? null : contentId, channelId);
    }

    /**
     * True when the program may be recorded: the EPG PVR license, the program's own flag and a
     * channel with recording enabled. A failed lookup answers false.
     */
    @Override
    public boolean isRecordable(Program program) {
        // Uses program.canRecord(), unlike checkProgramRecordable, which uses isRecordable() and
        // isBarred(). Any failure, such as an unknown channel, answers false.
        try {
            return program.canRecord() && ContentManager.getInstance().getChannel(program.getChannelId()).isRecordingEnabled();
        } catch (Exception e) {
            Logger.warn(TAG, "Cannot tell whether program " + program.getProgramId() + " is recordable: " + e.getMessage());
            return false;
        }
    }

    /**
     * True when a recording of the program exists. A failed lookup answers false.
     */
    @Override
    public boolean isRecorded(String programId) {
        try {
            // Matches a recording of any type, TIMESHIFT included.
            return findRecordingForProgram(programId) != null;
        } catch (Exception e) {
            Logger.warn(TAG, "Cannot tell whether program " + programId + " is recorded: " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing recording raises ProgramNotFoundException, not RecordingNotFoundException.
     */
    @Override
    public RecordingItem getRecordingForProgram(String programId) throws RestApiException, NoUserLoggedInException,
            ProgramNotFoundException {
        RecordingItem recording = findRecordingForProgram(programId);
        if (recording == null) {
            throw new ProgramNotFoundException("No recording of program " + programId);
        }
        return recording;
    }

    @Override
    public RecordingItem getRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {
        // A linear scan of a freshly fetched list. A null recordingId throws NullPointerException.
        for (RecordingItem recording : getRecordings()) {
            if (recordingId.equals(recording.getRecordingId())) {
                return recording;
            }
        }
        throw new RecordingNotFoundException("Recording " + recordingId + " not found");
    }

    @Override
    public RecordingItem getRecordingById(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {
        // Same result and exceptions as getRecording.
        return getRecording(recordingId);
    }

    /**
     * The time-shift recording made of the program (type TIMESHIFT), or null when there is none.
     */
    public RecordingItem getTimeshiftRecording(String programId) throws RestApiException, NoUserLoggedInException {
        // Only TIMESHIFT recordings match, so a PROGRAM recording of the same program is ignored.
        for (RecordingItem recording : getRecordings()) {
            if (recording.getType() == RecordingType.TIMESHIFT && programId.equals(recording.getProgramId())) {
                return recording;
            }
        }
        return null;
    }

    @Override
    public List<MediaResource> getRecordingStreams(String recordingId) throws RestApiException, NoUserLoggedInException,
            RecordingNotFoundException {
        // Raises RecordingNotFoundException when the id is unknown, before any streams are read.
        return getRecording(recordingId).getMediaResources();
    }

    /**
     * Streams of a program watched time-shifted: those of its time-shift recording.
     */
    @Override
    public List<MediaResource> getRecordingMedia(String programId) throws LicenseException, RestApiException,
            NoUserLoggedInException, ProgramNotFoundException, ChannelNotFoundException {
        // The order is license, program lookup, channel lookup, then the time-shift recording, so
        // each missing piece fails with its own exception.
        checkLicense(LicenseFeature.TIMESHIFTING);
        Program program = ContentCategory.getInstance().getProgram(programId);
        // The channel is discarded. The call only makes an unknown channel fail with
        // ChannelNotFoundException.
        ContentManager.getInstance().getChannel(program.getChannelId());
        RecordingItem recording = getTimeshiftRecording(programId);
        if (recording == null) {
            throw new ProgramNotFoundException("No time-shift recording of program " + programId);
        }
        return recording.getMediaResources();
    }

    /**
     * True when the program has started and its start is still inside the time-shift window of
     * its channel. A failed lookup answers false.
     */
    public boolean isInTimeshiftWindow(String programId) {
        try {
            Program program = ContentCategory.getInstance().getProgram(programId);
            ChannelExpiration expiration = getChannelExpiration(program.getChannelId());
            // The window is in seconds, and 1000L makes the product a long in milliseconds.
            // Example: now 10,000,000 ms with a 3600 s window gives a lower bound of 6,400,000. A
            // start of 7,000,000 is inside, 5,000,000 is outside, and a start after now is
            // outside. Both bounds are inclusive.
            long now = Clock.currentTimeMillis();
            return expiration != null && program.getStartTime() <= now
                    && program.getStartTime() >= now - expiration.getTimeshiftWindow() * 1000L;
        } catch (Exception e) {
            Logger.warn(TAG, "Cannot tell whether program " + programId + " can be time-shifted: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void deleteRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException {
        // The lookup makes an unknown id fail with RecordingNotFoundException before any delete
        // request. No event is dispatched.
        getRecording(recordingId);
        User user = UserManager.getInstance().getCurrentUser();
        RestApiClient.getInstance().delete(buildRecordingUrl(user, "local.DELETE_RECORDING_URL", recordingId));
    }

    /**
     * Stops an instant recording that is still running.
     */
    @Override
    public void stopRecording(String recordingId) throws RestApiException, NoUserLoggedInException, RecordingNotFoundException,
            InvalidActionException {
        RecordingItem recording = getRecording(recordingId);
        // The check is on progress only, so any in-progress recording passes whatever its type.
        if (!recording.isInProgress()) {
            throw new InvalidActionException("Recording " + recordingId + " is not in progress");
        }
        User user = UserManager.getInstance().getCurrentUser();
        // A PUT with no parameters. The recording id travels only in the URL.
        RestApiClient.getInstance().put(buildRecordingUrl(user, "local.STOP_RECORDING_URL", recordingId));
        // Dispatched only after the PUT returns. If the PUT throws, no event is sent.
        EventBus.getInstance().dispatch(EventType.RECORDING_STOPPED,
                new RecordingEvent(recordingId, recording.getChannelId(), recording.getType()));
    }

    /**
     * Keeps a recorded episode when its series recording is deleted.
     */
    @Override
    public void saveEpisode(String recordingId) throws RestApiException, NoUserLoggedInException, ContentNotFoundException,
            LicenseException, RecordingNotFoundException {
        // License first, then the existence check, then the post, so an unknown id never reaches
        // the adopt URL.
        checkLicense(LicenseFeature.RECORDINGS_ADOPTION);
        getRecording(recordingId);
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("recording_id", recordingId);
        RestApiClient.getInstance().post(buildUrl(user, "local.ADOPT_SERIES_EPISODE_RECORDING_URL"), params);
    }

    @Override
    public RecordingQuotas getQuotas() throws NoUserLoggedInException, RestApiException {
        User user = UserManager.getInstance().getCurrentUser();
        // The body is cast to RecordingQuotas, and record reads its permanent quota.
        return (RecordingQuotas) RestApiClient.getInstance().getCachedOnly(RecordingQuotas.class, buildUrl(user, "local.QUOTA_URL"), null).getBody();
    }

    /**
     * The time-shift settings of the channel, or null when the channel cannot be time-shifted.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ChannelExpiration getChannelExpiration(String channelId) throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        // The map is keyed by channel id, so a channel with no entry yields null, which callers
        // treat as "cannot be time-shifted".
        Map<String, ChannelExpiration> expirations = (Map<String, ChannelExpiration>) RestApiClient.getInstance().getCachedList(
                new RecordingMap(), RecordingMap.class, buildUrl(user, "local.TIMESHIFT_RECORDINGS_URL"), null, true).getBody();
        return expirations.get(channelId);
    }

    /**
     * Sets how long time-shifted programs of the channel are kept.
     */
    @Override
    public void updateRecordingOptions(String channelId, String expirationTime) throws RestApiException,
            NoUserLoggedInException, ContentNotFoundException {
        // Fetching the map here makes an unknown channel fail before the PUT. expirationTime is
        // sent exactly as given.
        if (getChannelExpiration(channelId) == null) {
            throw new ContentNotFoundException("Channel " + channelId + " cannot be time-shifted");
        }
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("channel_id", channelId);
        params.add("expiration", expirationTime);
        RestApiClient.getInstance().put(buildUrl(user, "local.TIMESHIFT_RECORDINGS_URL"), params);
    }

    /**
     * Returns the first recording of the program of any type. isRecorded, getRecordingForProgram
     * and checkProgramRecordable all share it.
     */
    private RecordingItem findRecordingForProgram(String programId) throws RestApiException, NoUserLoggedInException {
        for (RecordingItem recording : getRecordings()) {
            if (programId.equals(recording.getProgramId())) {
                return recording;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private SeriesRecordingMap loadSeriesRecordings() throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        // The target is a RecordingFolder, while the body is cast to SeriesRecordingMap, so the
        // two must match at runtime.
        return (SeriesRecordingMap) RestApiClient.getInstance().getCachedList(
                new RecordingFolder(), RecordingFolder.class, buildUrl(user, "local.SERIES_RECORDINGS_URL"), null, true).getBody();
    }

    private void checkProgramRecordable(Program program) throws RecordingNotAllowedException, RecordingAlreadySetException,
            RestApiException, NoUserLoggedInException {
        // Either condition rejects the program: its own flag being off, or a barred program.
        if (!program.isRecordable() || program.isBarred()) {
            throw new RecordingNotAllowedException("Program " + program.getProgramId() + " cannot be recorded");
        }
        // Any existing recording of the program counts as a duplicate, including a TIMESHIFT one.
        if (findRecordingForProgram(program.getProgramId()) != null) {
            throw new RecordingAlreadySetException("Program " + program.getProgramId() + " is already recorded");
        }
    }

    /**
     * The server answers with the created recording.
     */
    private RecordingItem createRecording(RecordingType type, String programId, String channelId) throws RestApiException,
            NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();
        RequestParams params = new RequestParams();
        // Gson turns the enum into its JSON string form, so any serialized-name mapping on
        // RecordingType applies. getAsString reads that primitive back.
        params.add("recording_type", new Gson().toJsonTree(type).getAsString());
        // programId is null for INSTANT, as passed by record.
        params.add("program_id", programId);
        params.add("channel_id", channelId);
        RestResponse response = RestApiClient.getInstance().post(buildUrl(user, "local.RECORDINGS_URL"), params);
        // The response body is parsed as one RecordingInfo, so the event and the caller get the id
        // the server assigned.
        RecordingItem recording = new RecordingItem(new Gson().fromJson(response.getBody(), RecordingInfo.class));
        EventBus.getInstance().dispatch(EventType.RECORDING_STARTED,
                new RecordingEvent(recording.getRecordingId(), channelId, type));
        return recording;
    }

    private void checkLicense(LicenseFeature feature) throws LicenseException, RestApiException, NoUserLoggedInException {
        // hasLicense may itself need the server and the user, which is why this helper declares
        // RestApiException and NoUserLoggedInException.
        if (!LicenseServiceImpl.getInstance().hasLicense(feature)) {
            throw new LicenseException("No license for " + feature);
        }
    }

    private String buildUrl(User user, String key) {
        ConfigurationStore config = ConfigurationManager.getInstance();
        // The base address and the path are concatenated with no separator added. Example: the
        // path "/r/{regionId}/u/{userId}" for region 3 and profile 42 becomes "/r/3/u/42".
        // {userId} takes the profile id, and replace fills every occurrence.
        String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get(key, String.class);
        return address.replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()));
    }

    private String buildRecordingUrl(User user, String key, String recordingId) {
        // {recordingId} is filled after the user placeholders. A null recordingId throws
        // NullPointerException in replace.
        return buildUrl(user, key).replace("{recordingId}", recordingId);
    }
}
