/*
 * Serves electronic programme guide data as a lazily created singleton: single programs,
 * per-channel day grids, next and previous programs, recommendations and viewer reminders. Day
 * grids come from a REST middleware listing and, where GenericDvbManager reports support, are
 * overlaid with broadcast (DVB) guide data. Gaps in either source are filled with generated
 * placeholder programs, so a channel's day reads as a run of back-to-back entries. Results are
 * cached per program, per day and per profile through CacheManager. maxDaysOffset bounds every
 * date lookup and is re-read whenever the configuration is refreshed.
 */
package tv.fenlebex.library.managers.content.impl;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.core.StreamUtils;
import tv.fenlebex.library.core.labels.LabelKey;
import tv.fenlebex.library.managers.cache.api.CacheStore;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramDateLimitReachedException;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.ReminderAlreadySetException;
import tv.fenlebex.library.managers.content.api.epg.ReminderNotFoundException;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.lists.EpgEntryList;
import tv.fenlebex.library.managers.content.lists.EpgItemList;
import tv.fenlebex.library.managers.content.lists.EpgItemListNoParse;
import tv.fenlebex.library.managers.content.lists.EpgSource;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventHelper;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.ProgramRefreshedEvent;
import tv.fenlebex.library.managers.events.impl.ReminderEvent;
import tv.fenlebex.library.managers.events.impl.ResourceType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Implements both the guide API and an event listener, so the singleton keeps its date window and
 * reminder cache in step with configuration and resource-change events after construction.
 */
public class ContentCategory implements EpgManager, EventListener {

	/**
	 * Number of whole days before and after today that guide lookups may reach; getEpgDates,
	 * findAdjacentProgram and getChannelPrograms all check against it, and fetchDvbEpg derives a
	 * cache lifetime from it.
	 */
	private int maxDaysOffset;

	/**
	 * Fixed locale used when formatting the time-zone parameter, so the digits do not depend on
	 * the device's locale settings.
	 */
	private static Locale locale;

	private static ContentCategory instance;

	/**
	 * Reads the date window from configuration before registering for events, so a refresh event
	 * can only overwrite an already-initialised value.
	 */
	private ContentCategory() {
		locale = new Locale("en");
		maxDaysOffset = ConfigurationManager.getInstance().get(
				"epg.client.MAX_DAYS_OFFSET", Integer.class);
		// Only these two event types reach onEvent; any other type dispatched on the bus is not
		// delivered to this instance.
		EventBus.getInstance().register(
				this,
				new EventType[]{EventType.RESOURCE_CHANGED, EventType.CONFIGURATION_REFRESHED});
	}

	public static ContentCategory getInstance() {
		if (instance == null) {
			instance = new ContentCategory();
		}
		return instance;
	}

	/**
	 * A configuration refresh re-reads the day window. A reminders resource change drops every
	 * cached reminders list, so the next loadReminders call fetches from the server again.
	 */
	@Override
	public void onEvent(EventType type, Event event) {
		switch (type) {
			case CONFIGURATION_REFRESHED:
				maxDaysOffset = ConfigurationManager.getInstance().get(
						"epg.client.MAX_DAYS_OFFSET", Integer.class);
				break;
			case RESOURCE_CHANGED:
				// The resource type may be absent from the event; in that case nothing is
				// invalidated.
				ResourceType resourceType = EventHelper.getResourceType(type, event);
				if (resourceType != null) {
					if (resourceType == ResourceType.REMINDERS) {
						CacheManager.getInstance().removeAll(CacheKey.REMINDERS_LIST);
					}
				}
				break;
		}
	}

	/**
	 * Accepts cached data as it is; unlike getLiveProgram, it does not go back to the server when
	 * the cached program has no description.
	 */
	@Override
	public Program getProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException {
		return getCachedProgram(programId, false);
	}

	/**
	 * Goes through the same cache path, but with the flag that forces a server request when the
	 * cached entry lacks a description.
	 */
	@Override
	public Program getLiveProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException {
		return getCachedProgram(channelId, true);
	}

	@Override
	public Program getCurrentProgram(String channelId) throws ProgramDateLimitReachedException, RestApiException, NoUserLoggedInException, ProgramNotFoundException {
		// Walks the day's list in order and returns the first entry that reports isOnNow.
		List<Program> programs = getSeriesPrograms(channelId);

		// Live program
		Program currentProgram = null;
		if (!programs.isEmpty()) {
			for (Program program : programs) {
				if (program.isOnNow()) {
					currentProgram = program;
					break;
				}
			}
		}
		if (currentProgram == null) {
			throw new ProgramNotFoundException("Cannot find current program on channel " + channelId);
		}
		return currentProgram;
	}

	/**
	 * Looks up the program with getProgram, loads that program's own day, and searches backwards
	 * from its start time. If nothing earlier is found, findAdjacentProgram tries the previous day
	 * once.
	 */
	@Override
	public Program getPreviousProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException {
		Program currentProgram = getProgram(channelId);
		return findAdjacentProgram(currentProgram.getStartDate(), currentProgram.getChannelId(), getPrograms(currentProgram.getChannelId(), currentProgram.getStartDate()), false, false);
	}

	/**
	 * Scans today's grid for the first entry whose start lies strictly after the current clock
	 * time. Since grids are built in start order, that entry is the next program to begin.
	 */
	@Override
	public Program getStartingProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException {
		List<Program> programs = getSeriesPrograms(channelId);

		long currentTime = Clock.currentTimeMillis();
		for (Program program : programs) {
			if (program.getStartTime() > currentTime) {
				return program;
			}
		}
		// The first exception carries the channel's display name and leaves the method straight
		// away. Only when the channel lookup itself fails is the error logged and the plainer
		// message with the raw id thrown.
		try {
			throw new ProgramNotFoundException("Cannot find next program on channel " + ContentManager.getChannelManager().getChannel(channelId).getName());
		} catch (ChannelNotFoundException e) {
			Logger.error("EPGManager", e);
		}

		throw new ProgramNotFoundException("Cannot find next program on channel " + channelId);
	}

	/**
	 * Mirror of getPreviousProgram: searches forward from the program's start and falls back to
	 * the following day once.
	 */
	@Override
	public Program getNextProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException {
		Program currentProgram = getProgram(channelId);
		return findAdjacentProgram(currentProgram.getStartDate(), currentProgram.getChannelId(), getPrograms(currentProgram.getChannelId(), currentProgram.getStartDate()), true, false);
	}

	/**
	 * Today's grid for one channel, as resolved by the clock at the time of the call.
	 */
	@Override
	public List<Program> getSeriesPrograms(String channelId) throws ProgramNotFoundException, ProgramDateLimitReachedException, NoUserLoggedInException, RestApiException {
		return getPrograms(channelId, Clock.now());
	}

	/**
	 * Never returns an empty list. A channel absent from the day's map, or present with no
	 * entries, gets one whole-day placeholder, which getEmptyProgramForDate also writes into the
	 * cached middleware map.
	 */
	@Override
	public List<Program> getPrograms(String channelId, Date date) throws RestApiException, NoUserLoggedInException,
		ProgramDateLimitReachedException, ProgramNotFoundException {

		List<Program> programs = getChannelPrograms(date).get(channelId);
		if (programs == null) {
			programs = new LinkedList<>();
		}
		if (programs.isEmpty()) {
			programs.add(getEmptyProgramForDate(channelId, date));
		}
		return programs;
	}

	/**
	 * Builds the result from the channel manager's channel list rather than from the fetched map.
	 * Every known channel gets an entry, with a single whole-day placeholder where the guide had
	 * nothing, and guide entries for unknown channel ids are left out.
	 */
	@Override
	public Map<String, List<Program>> getProgramsByChannel(Date date)
		throws RestApiException, NoUserLoggedInException, ProgramDateLimitReachedException {

		Map<String, List<Program>> fetchedPrograms = getChannelPrograms(date);
		Map<String, List<Program>> programs = new HashMap<>(fetchedPrograms.size());

		for (Map.Entry<String, Channel> entry : ContentManager.getChannelManager().getChannels(false).entrySet()) {
			final String channelId = entry.getKey();
			List<Program> channelPrograms = fetchedPrograms.get(channelId);
			if (channelPrograms == null) {
				Program program = getEmptyProgramForDate(channelId, date);
				channelPrograms = new ArrayList<>();
				channelPrograms.add(program);
			}
			programs.put(channelId, channelPrograms);
		}

		return programs;
	}

	/**
	 * Recommendations are cached per region id. On a miss they are fetched and stored for the
	 * max-age reported with the response, so users in the same region share one cached list.
	 */
	@Override
	public List<Program> getRecommendedPrograms() throws NoUserLoggedInException, RestApiException {

		User user = UserManager.getInstance().getCurrentUser();

		List<Program> programs = CacheManager.getInstance().get(
				CacheKey.TV_RECOMMENDATIONS,
				String.valueOf(user.getRegionId()),
				List.class
		);

		if (programs == null) {
			CacheResponse<List<Program>> programListResponse = fetchRecommendations();

			programs = programListResponse.getBody();
			CacheManager.getInstance().putWithExpiry(
					CacheKey.TV_RECOMMENDATIONS,
					String.valueOf(user.getRegionId()),
					programs,
					programListResponse.getMaxAge()
			);
		}

		return programs;
	}

	/**
	 * Reminders that report isExpired are filtered out, and the rest are sorted by ascending start
	 * time, so callers see the soonest upcoming reminder first.
	 */
	@Override
	public List<Reminder> getReminders() throws NoUserLoggedInException, RestApiException {
		List<Reminder> reminders = loadReminders();

		List<Reminder> activeReminders = CollectionUtils.filter(reminders, new Predicate<Reminder>() {
			@Override
			public boolean test(Reminder obj) {
				return !obj.isExpired();
			}
		});
		Collections.sort(activeReminders, new Comparator<Reminder>() {
			@Override
			public int compare(Reminder lhs, Reminder rhs) {
				return Long.valueOf(lhs.getStart()).compareTo(rhs.getStart());
			}
		});

		return activeReminders;
	}

	/**
	 * Returns null when no active reminder matches the program id; matching here does not look at
	 * the channel.
	 */
	@Override
	public Reminder getReminder(final String programId) throws RestApiException, NoUserLoggedInException {
		Reminder result = null;
		List<Reminder> reminders = getReminders();
		if (!reminders.isEmpty()) {
			result = CollectionUtils.find(reminders, new Predicate<Reminder>() {
				@Override
				public boolean test(Reminder obj) {
					return obj.getProgramId().equals(programId);
				}
			});
		}
		return result;
	}

	/**
	 * Rejects a reminder already set for the same program id and channel id. For non-DVB programs
	 * it posts the offset and device model name to the middleware. It then appends the reminder to
	 * the list returned by getReminders, writes that list back to the profile's cache entry, and
	 * dispatches REMINDER_ADDED.
	 */
	@Override
	public Reminder addReminder(final String programId, long reminderOffset) throws ProgramNotFoundException, ReminderAlreadySetException, NoUserLoggedInException, RestApiException {
		final Program program = getProgram(programId);
		final String channelId = program.getChannelId();

		List<Reminder> reminders = getReminders();
		if (!reminders.isEmpty()) {
			boolean isReminderSet = CollectionUtils.anyMatch(reminders, new Predicate<Reminder>() {
				@Override
				public boolean test(Reminder obj) {
					return obj.getProgramId().equals(programId) && obj.getChannelId().equals(channelId);
				}
			});
			if (isReminderSet) {
				throw new ReminderAlreadySetException(String.format("Reminder for program id: %s is already set!", programId));
			}
		} else {
			reminders = new ArrayList<>();
		}

		User user = UserManager.getInstance().getCurrentUser();

		// DVB programs are not known to the middleware, so their reminders are kept only in the
		// local cache and no request is sent.
		if (program.getSource() != EpgSource.DVB) {
			// Url params
			String deviceUid = DeviceManager.getInstance().getModelName();
			RequestParams params = new RequestParams();
			params.add(
					"reminder_offset",
					reminderOffset
			);
			params.add(
					"device_uid",
					deviceUid
			);
			RestApiClient.getInstance().post(
					buildReminderProgramUrl(user, programId),
					params
			);
		}

		Reminder reminder = new Reminder(
				programId,
				channelId,
				program.getStartTime(),
				reminderOffset
		);

		// The cached list written below is the filtered, sorted list from getReminders plus the
		// new entry, keyed by the profile id.
		reminders.add(reminder);

		// Cache
		CacheManager.getInstance().put(
				CacheKey.REMINDERS_LIST,
				Long.toString(user.getProfileId().longValue()),
				reminders
		);

		// Event
		EventBus.getInstance().dispatch(
				EventType.REMINDER_ADDED,
				new ReminderEvent(
						programId,
						reminder.getChannelId()
				)
		);

		return reminder;
	}

	/**
	 * Finds the reminder by program id only, then, for non-DVB programs, sends a PUT with the
	 * device model name to the same program URL used when adding. The shortened list replaces the
	 * profile's cache entry and REMINDER_REMOVED is dispatched. A missing reminder throws before
	 * any network call.
	 */
	@Override
	public void removeReminder(final Program program) throws ReminderNotFoundException, NoUserLoggedInException, RestApiException {

		List<Reminder> reminders = getReminders();

		if (reminders.isEmpty()) {
			throw new ReminderNotFoundException(String.format("Reminder for program id: %s was not found!", program.getProgramId()));
		}

		Reminder reminder = CollectionUtils.find(reminders, new Predicate<Reminder>() {
			@Override
			public boolean test(Reminder obj) {
				return obj.getProgramId().equals(program.getProgramId());
			}
		});

		if (reminder == null) {
			throw new ReminderNotFoundException(String.format("Reminder for program id: %s was not found!", program.getProgramId()));
		}

		reminders.remove(reminder);

		User user = UserManager.getInstance().getCurrentUser();

		// As in addReminder, DVB reminders exist only locally, so no request is sent for them.
		if (program.getSource() != EpgSource.DVB) {
			// Url params
			String deviceUid = DeviceManager.getInstance().getModelName();
			RequestParams params = new RequestParams();
			params.add(
					"device_uid",
					deviceUid
			);
			RestApiClient.getInstance().put(
					buildReminderProgramUrl(user, program.getProgramId()),
					params
			);
		}

		// Cache
		CacheManager.getInstance().put(
				CacheKey.REMINDERS_LIST,
				Long.toString(user.getProfileId()),
				reminders
		);

		// Event
		EventBus.getInstance().dispatch(
				EventType.REMINDER_REMOVED,
				new ReminderEvent(
						reminder.getProgramId(),
						reminder.getChannelId()
				)
		);
	}

	/**
	 * Returns 2 * maxDaysOffset + 1 dates in ascending order, each derived from the clock's today.
	 * For example, maxDaysOffset = 2 gives today-2, today-1, today, today+1 and today+2.
	 */
	@Override
	public List<Date> getEpgDates() {

		List<Date> dates = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		Date today = Clock.getToday();

		// The calendar is reset to today on every pass, so each date is exactly i days away from
		// today rather than built up step by step.
		for (int i = maxDaysOffset; i >= 1; --i) {
			calendar.setTime(today);
			calendar.add(Calendar.DAY_OF_MONTH, -i);
			dates.add(calendar.getTime());
		}

		dates.add(today);

		for (int i = 1; i <= maxDaysOffset; ++i) {
			calendar.setTime(today);
			calendar.add(Calendar.DAY_OF_MONTH, i);
			dates.add(calendar.getTime());
		}

		return dates;
	}

	/**
	 * Returns a cached program when it is a placeholder or DVB-sourced, since neither can be
	 * fetched from the middleware. A middleware program is also returned from cache, unless this
	 * is a live lookup and the cached copy has no description; in that case, and on a cache miss,
	 * the program is requested again.
	 */
	private Program getCachedProgram(String programId, boolean useCacheConfiguration) throws ProgramNotFoundException, RestApiException, NoUserLoggedInException {
		Program program = CacheManager.getInstance().getIfValid(CacheKey.EPG_PROGRAMS, programId, Program.class, true);
		if (program != null) {
			if (program.isPlaceholder() || program.getSource() == EpgSource.DVB) {
				Log.d("EPGManager", "getProgram: CACHE HIT: " + programId);
				return program;
			}

			if (useCacheConfiguration && program.getDescription() == null) {
				Log.d("EPGManager", "getProgram: NO DESCRIPTION FOR: " + programId);
			} else {
				return program;
			}
		}
		return requestProgram(programId);
	}

	/**
	 * Fetches the program details, attaches its Channel when the lookup succeeds, and caches the
	 * program for the max-age of the response. A null body is reported as
	 * ProgramNotFoundException, and a missing channel is only logged, so the program is still
	 * returned.
	 */
	private Program requestProgram(String programId) throws ProgramNotFoundException, RestApiException, NoUserLoggedInException {
		final CacheResponse<Program> cachedResponse = fetchProgramFromServer(programId);
		final Program program = cachedResponse.getBody();
		final int expiry = cachedResponse.getMaxAge();

		if (program == null) {
			throw new ProgramNotFoundException("Program " + programId + " not found!");
		}
		try {
			Channel channel = ContentManager.getChannelManager().getChannel(program.getChannelId());
			if (channel != null) {
				program.setChannel(channel);
			}
		} catch (ChannelNotFoundException e) {
			Logger.warn("EPGManager", "Could not get channel with id "
					+ program.getChannelId() + " for program with id: " + programId);
		}

		Log.d("EPGManager", "requestProgramFromMW: CACHING: " + programId + " for " + expiry);
		CacheManager.getInstance().putWithExpiry(CacheKey.EPG_PROGRAMS, programId, program, expiry);

		// PROGRAM_REFRESHED is dispatched only when the data did not come from the REST client's
		// response cache, so listeners are told only about new data.
		if (!cachedResponse.getFromCache()) {
			Log.d("EPGManager", "requestProgramFromMW: NETWORK HIT: " + programId);
			EventBus.getInstance().dispatch(EventType.PROGRAM_REFRESHED, new ProgramRefreshedEvent(program.getProgramId()));
		} else {
			Log.d("EPGManager", "requestProgramFromMW: NETWORK CACHE HIT " + programId);
		}

		return program;
	}

	/**
	 * Searches the given day list for the program closest to date in the requested direction. On a
	 * miss it recurses once into the adjacent day, with programNotFound set, so at most two days
	 * are examined before ProgramNotFoundException. A hit more than maxDaysOffset days from today
	 * throws ProgramDateLimitReachedException.
	 */
	private Program findAdjacentProgram(Date date,
								String channelId,
								List<Program> programs,
								boolean isFindingNext,
								boolean programNotFound) throws ProgramNotFoundException, ProgramDateLimitReachedException, RestApiException, NoUserLoggedInException {

		Program foundAdjacentProgram = null;
		if (programs != null && !programs.isEmpty()) {
			List<Program> copyOfPrograms = new ArrayList<>(programs);
			// The list is copied before reversing so the caller's list, which may be a cached day
			// grid, keeps its order; reversed, the first earlier start found is the latest program
			// before date.
			if (!isFindingNext) {
				Collections.reverse(copyOfPrograms);
			}
			for (Program program : copyOfPrograms) {
				if ((isFindingNext && program.getStartDate().after(date)) || (!isFindingNext && program.getStartDate().before(date))) {
					foundAdjacentProgram = program;
					break;
				}
			}
		}
		if (foundAdjacentProgram == null) {
			if (programNotFound) {
				throw new ProgramNotFoundException((isFindingNext ? "Next" : "Previous") + " program not found!");
			}
			// Passes the original date, not the adjacent day, so the same start-time comparison
			// applies against the whole neighbouring day's list.
			return findAdjacentProgram(date, channelId, getPrograms(channelId, Clock.add(date, Calendar.DAY_OF_MONTH, isFindingNext ? 1 : -1)), isFindingNext, true);
		}
		// Measured from the found program's own start-of-day. For example, with maxDaysOffset 7, a
		// program found 8 days ahead is rejected even though the search began inside the window.
		if (Math.abs(Clock.daysBetween(Clock.getToday(), Clock.getStartOfDay(foundAdjacentProgram.getStartDate()))) > maxDaysOffset) {
			throw new ProgramDateLimitReachedException("Input date " + foundAdjacentProgram.getStartDate() + " is out of bounds");
		}

		return foundAdjacentProgram;
	}

	/**
	 * Synchronized so concurrent callers do not fetch and build the same day's grid at the same
	 * time. Rejects dates more than maxDaysOffset days from now, then returns the middleware map
	 * alone or, when DVB is supported, that map overlaid with DVB lists.
	 */
	@Override
	synchronized public Map<String, List<Program>> getChannelPrograms(Date date) throws NoUserLoggedInException, RestApiException, ProgramDateLimitReachedException {
		// With maxDaysOffset 7, any date whose start-of-day is 8 or more days from now is refused
		// before any cache or network access.
		if (Math.abs(Clock.daysBetween(Clock.now(), Clock.getStartOfDay(date))) > maxDaysOffset) {
			throw new ProgramDateLimitReachedException(String.format("Input date %s is out of bounds", date));
		}

		// DVB not supported
		if (!GenericDvbManager.isSupported()) {
			return fetchMwEpg(date);
		}

		// The middleware entries are copied into a fresh map first; putAll of the DVB result then
		// replaces a channel's middleware list with its DVB list wherever both sources have that
		// channel id.
		Map<String, List<Program>> fetchedPrograms = new HashMap<>();
		fetchedPrograms.putAll(fetchMwEpg(date));

		// DVB supported
		if (GenericDvbManager.isSupported()) {
			fetchedPrograms.putAll(fetchDvbEpg(date, fetchedPrograms));
		}

		return fetchedPrograms;
	}

	/**
	 * Builds one day's DVB grid per channel, or returns the day's cached grid when there is one.
	 * Programs from the DVB manager are sorted by start, then appended per channel with
	 * placeholders covering any gap. The assembled map is cached under the day key.
	 */
	private Map<String, List<Program>> fetchDvbEpg(final Date date, Map<String, List<Program>> fetchedPrograms) throws RestApiException, NoUserLoggedInException {
		Map<String, List<Program>> programsDvb;

		CacheStore cache = CacheManager.getInstance();
		// The day key uses formatDate with "ddMM", day then month, so 5 March becomes "0503".
		if ((programsDvb = getDvbEpgCache(cache, date)) != null) {
			return programsDvb;
		}
		programsDvb = new HashMap<>();

		final List<String> idsOfChannelsToFill = new LinkedList<>();
		for (Map.Entry<String, List<Program>> pair : fetchedPrograms.entrySet()) {
			// Lists built by fetchMwEpg always hold at least one entry, so get(0) is defined. A
			// channel is selected when it has real middleware data: more than one entry, or a
			// first entry that is not a placeholder.
			if (pair.getValue().size() > 1 || !pair.getValue().get(0).isPlaceholder()) {
				idsOfChannelsToFill.add(pair.getKey());
			}
		}

		// Lifetime for placeholders created here: the number of seconds in the full 2N+1-day
		// window. For example, maxDaysOffset 3 gives 7 * 86400 = 604800.
		int epgExpire = ((2 * maxDaysOffset) + 1) * 24 * 60 * 60;
		Logger.debug("EPGManager", "Get programs from DVB");
		List<Program> programs = GenericDvbManager.getInstance().getPrograms(date, idsOfChannelsToFill);

		Logger.info("EPGManager", String.format("Filling DVB channels with DVB epg, got %d programs", programs.size()));

		// Sorted by start across all channels.
		Collections.sort(programs, new Comparator<Program>() {
			@Override
			public int compare(Program lhs, Program rhs) {
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});

		// Because the list is sorted by start across all channels, each channel's programs arrive
		// in time order, and only the last entry of that channel's list needs checking for a gap.
		for (Program program : programs) {

			try {
				Channel channel = ContentManager.getChannelManager().getChannel(program.getChannelId());
				program.setChannel(channel);

				if (programsDvb.containsKey(channel.getId())) {
					List<Program> listFromMap = programsDvb.get(program.getChannelId());
					// The channel's latest entry so far, which may itself be a placeholder
					// inserted for an earlier gap.
					Program previousOnChannel = listFromMap.get(listFromMap.size() - 1);

					// A program that starts exactly where the channel's previous program ends is
					// appended directly. Otherwise a placeholder covers the gap from that end to
					// this start.
					if (program.getStartDate().equals(previousOnChannel.getEndDate())) {
						listFromMap.add(program);
						programsDvb.put(program.getChannelId(), listFromMap);
					} else {
						// Create program place holder
						Program placeHolderProgram = createEmptyProgram(
								program.getChannelId(),
								previousOnChannel.getEndTime(),
								program.getStartTime()
						);
						listFromMap.add(placeHolderProgram);
						// Put program placeholder in cache
						CacheManager.getInstance().putWithExpiry(
								CacheKey.EPG_PROGRAMS,
								placeHolderProgram.getProgramId(),
								placeHolderProgram,
								epgExpire
						);

						listFromMap.add(program);
						programsDvb.put(program.getChannelId(), listFromMap);
					}
				} else {
					final List<Program> list = new ArrayList<>();

					// Joda DateTime in the default zone gives the program's local midnight for the
					// check below.
					org.joda.time.DateTime programStartMillis = new org.joda.time.DateTime(program.getStartDate());
					// For the first program seen on a channel, a placeholder fills from midnight
					// to its start. A program starting exactly at midnight gets none.
					if (programStartMillis.withTimeAtStartOfDay().isBefore(programStartMillis)) {
						// Create placeholder
						Program placeHolderProgram = createEmptyProgram(
								program.getChannelId(),
								programStartMillis.withTimeAtStartOfDay().getMillis(),
								program.getStartTime()
						);
						list.add(placeHolderProgram);
						// Put program placeholder in cache
						CacheManager.getInstance().putWithExpiry(
								CacheKey.EPG_PROGRAMS,
								placeHolderProgram.getProgramId(),
								placeHolderProgram,
								epgExpire
						);
					}
					list.add(program);
					programsDvb.put(program.getChannelId(), list);
				}
				// Real DVB programs are cached without an expiry, unlike the placeholders around
				// them.
				CacheManager.getInstance().put(
						CacheKey.EPG_PROGRAMS,
						program.getProgramId(),
						program
				);
			} catch (ChannelNotFoundException e) {
				// A program whose channel is missing is skipped.
				Logger.info("EPGManager", String.format("Channel with id %s does not exist", program.getChannelId()));
			}
		}

		// Cache complete DVB epg
		cache.put(
				CacheKey.DVB_EPG,
				StreamUtils.formatDate("ddMM", date),
				programsDvb
		);

		return programsDvb;
	}

	/**
	 * Returns the day's middleware map from cache, or fetches the full day in one request and
	 * groups it by channel id. Placeholders fill leading, internal and trailing gaps, and every
	 * program, placeholder and the finished map are cached for the response's max-age.
	 */
	private Map<String, List<Program>> fetchMwEpg(final Date date) throws RestApiException, NoUserLoggedInException {

		Map<String, List<Program>> programs;

		CacheStore cache = CacheManager.getInstance();
		User user = UserManager.getInstance().getCurrentUser();

		if ((programs = getMwEpgCache(cache, date)) != null) {
			return programs;
		}

		// Empty Map
		Logger.debug("EPGManager", "Fetch MW_EPG from MW");
		// Also serves as the result when the fetch returns nothing; that empty map is still
		// cached, so the day is not requested again until it expires.
		programs = new HashMap<>();
		// Local midnight of the requested day, the lower edge for leading placeholders and the
		// base for the end-of-day bound.
		Date startDate = Clock.getStartOfDay(date);

		// Fetch the programs
		CacheResponse<List<Program>> response = RestApiClient.getInstance().getCachedList(
				new EpgItemList(),
				EpgItemList.class,
				buildEpgListUrl(user, buildEpgParams(date)),
				null,
				true
		);


		// max-age from the response is reused as the expiry for every entry cached below.
		final List<Program> fetchedPrograms = response.getBody();
		final int expiry = response.getMaxAge();

		if (fetchedPrograms == null || fetchedPrograms.isEmpty()) {
			// Empty MW epg
			cache.putWithExpiry(CacheKey.MW_EPG, StreamUtils.formatDate("ddMM", date), programs, expiry);
			return programs;
		}

		// Starts as the first program so the channel-change check below is false for the first
		// iteration.
		Program lastChecked = fetchedPrograms.get(0);

		// Iterate over all programs
		for (Program program : fetchedPrograms) {
			// If true, it means we already have the channel in the Map and need to find the right possition
			if (programs.containsKey(program.getChannelId())) {
				// The gap check below compares against lastChecked, which is the previous program
				// in response order, so it assumes the response lists one channel's programs one
				// after another.
				List<Program> listFromMap = programs.get(program.getChannelId());

				// Check if there isn't an empty space between lastChecked program and current one
				if (program.getStartTime() != lastChecked.getEndTime()) {
					// Create program placeholder
					final Program placeHolderProgram = createEmptyProgram(
							program.getChannelId(),
							lastChecked.getEndTime(),
							program.getStartTime()
					);

					// Add placeholder to the list
					listFromMap.add(placeHolderProgram);

					// Put program placeholder in cache
					cache.putWithExpiry(
							CacheKey.EPG_PROGRAMS,
							placeHolderProgram.getProgramId(),
							placeHolderProgram,
							expiry
					);
				}

				// Finally add current program to list
				listFromMap.add(program);

			} else {
				// If true, means this is the first epg program for the channel
				final List<Program> list = new ArrayList<>();

				// Date.compareTo returns 1 only when this date is later, so a leading placeholder
				// is added only when the channel's first program starts after midnight.
				if (program.getStartDate().compareTo(startDate) == 1) {
					// Create program placeholder
					final Program placeHolderProgram = createEmptyProgram(
							program.getChannelId(),
							startDate.getTime(),
							program.getStartTime()
					);
					// Add placeholder to the list
					list.add(placeHolderProgram);
					// Put program placeholder in cache
					cache.putWithExpiry(
							CacheKey.EPG_PROGRAMS,
							placeHolderProgram.getProgramId(),
							placeHolderProgram,
							expiry
					);
				}

				list.add(program);
				programs.put(program.getChannelId(), list);
				// A new channel id means the previous channel's run has ended, so its tail up to
				// the end of the day is filled here.
				if (program.getChannelId().compareTo(lastChecked.getChannelId()) != 0) {
					// 86400000 is one day in milliseconds, added to the midnight timestamp to get
					// the end of the day. For example, a channel whose last program ends at 23:00
					// gets a one-hour placeholder up to midnight.
					final long NUMBER_OF_SECONDS_IN_DAY = 86400000;
					long endOfDay = startDate.getTime() + NUMBER_OF_SECONDS_IN_DAY;
					if (lastChecked.getEndTime() < endOfDay) {
						final Program placeHolderProgram = createEmptyProgram(
								lastChecked.getChannelId(),
								lastChecked.getEndTime(),
								endOfDay
						);
						programs.get(lastChecked.getChannelId()).add(placeHolderProgram);
						cache.putWithExpiry(
								CacheKey.EPG_PROGRAMS,
								placeHolderProgram.getProgramId(),
								placeHolderProgram,
								expiry
						);
					}
				}
			}
			// Cache every individual program
			cache.putWithExpiry(
					CacheKey.EPG_PROGRAMS,
					program.getProgramId(),
					program,
					expiry
			);

			// Update lastChecked program
			lastChecked = program;
		}

		// Cache complete EPG
		cache.putWithExpiry(
				CacheKey.MW_EPG,
				StreamUtils.formatDate("ddMM", date),
				programs,
				expiry
		);

		return programs;
	}

	/**
	 * Both cache readers return the raw map stored under the day's "ddMM" key, or null on a miss,
	 * which the fetch methods treat as the signal to rebuild.
	 */
	private static Map getMwEpgCache(CacheStore cache, Date date) {
		return cache.get(
				CacheKey.MW_EPG,
				StreamUtils.formatDate("ddMM", date),
				Map.class
		);
	}

	private static Map getDvbEpgCache(CacheStore cache, Date date) {
		return cache.get(
				CacheKey.DVB_EPG,
				StreamUtils.formatDate("ddMM", date),
				Map.class
		);
	}

	/**
	 * Query parameters for the day listing, kept in insertion order so the URL lists them as date,
	 * page_size, language, time_zone, page. The single page of size 100000 is meant to return the
	 * whole day at once.
	 */
	private static LinkedHashMap<String, String> buildEpgParams(Date date) {
		final LinkedHashMap<String, String> params = new LinkedHashMap<>();

		// Date
		params.put(
				"date",
				StreamUtils.formatDate("yyyy-MM-dd", date)
		);
		// Page size
		params.put(
				"page_size",
				"100000"
		);
		// Language
		params.put(
				"language",
				LocalizationManager.getInstance().getCountryCode()
		);
		// Time zone
		TimeZone timeZone = TimeZone.getDefault();
		// getRawOffset is in milliseconds and excludes daylight saving.
		int offset = timeZone.getRawOffset(); // Offset without DST
		// If device currently using DST
		if (timeZone.inDaylightTime(Clock.now())) {
			// Adds one hour when the device is in daylight time. For example, a raw offset of +1h
			// in summer becomes 7200000, which is formatted as "+0200".
			offset += 3600000; // Offset with DST
		}
		// Construct
		String timeZoneOffset = String.format(
				locale,
				"%s%02d%02d",
				// Time direction
				(offset >= 0 ? "+" : "-"),
				// Hours
				Math.abs(offset / 3600000),
				// Minutes
				Math.abs((offset / 60000) % 60)
		);
		// For offset -19800000 (-5h30), offset / 3600000 is -5 and (offset / 60000) % 60 is -30,
		// so abs values give "-0530".
		params.put(
				"time_zone",
				timeZoneOffset
		);
		// Page
		params.put(
				"page",
				"1"
		);

		return params;
	}

	/**
	 * Makes one placeholder covering the whole local day of date (midnight plus 86400000 ms),
	 * caches it by its id, and, when that day's middleware map is cached, stores it there as the
	 * channel's only entry before writing the map back.
	 */
	private Program getEmptyProgramForDate(String channelId, Date date) {
		Date parsedDate = Clock.getStartOfDay(date);

		// Create program place holder
		Program placeHolderProgram = createEmptyProgram(
				channelId,
				parsedDate.getTime(),
				parsedDate.getTime() + 86400000L
		);
		// Put program placeholder in cache
		CacheManager.getInstance().put(
				CacheKey.EPG_PROGRAMS,
				placeHolderProgram.getProgramId(),
				placeHolderProgram
		);
		// Add placeholder to the TV epg cache
		// Fetch the Map (if it exists)
		Map<String, List<Program>> programs = CacheManager.getInstance().get(
				CacheKey.MW_EPG,
				StreamUtils.formatDate("ddMM", date),
				Map.class
		);
		// Any list the channel already had in the cached map is replaced by this
		// single-placeholder list.
		if (programs != null) {
			// Create the List
			List<Program> list = new ArrayList<>();
			// Add placeholder to list
			list.add(placeHolderProgram);
			// Add to map
			programs.put(channelId, list);
		}
		// Put back in cache
		CacheManager.getInstance().put(
				CacheKey.MW_EPG,
				StreamUtils.formatDate("ddMM", date),
				programs
		);

		return placeHolderProgram;
	}

	/**
	 * Placeholders get a random UUID so each one has its own EPG_PROGRAMS cache key. They are
	 * marked with the true flag and the NO_PROGRAM source, and their title is the localized "no
	 * program available" label. Any failure to attach the channel is logged and the program is
	 * returned without one.
	 */
	private Program createEmptyProgram(String channelId, long start, long end) {
		Logger.debug("EPGManager", String.format("Creating empty MW_EPG program for channel %s of startTime %s and end %s", channelId, new Date(start), new Date(end)));
		Program program = new Program(
				UUID.randomUUID().toString(),
				true,
				start,
				end,
				LocalizationManager.getInstance().get(LabelKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey(), String.class),
				channelId,
				0,
				false,
				"",
				EpgSource.NO_PROGRAM
		);
		try {
			program.setChannel(ContentManager.getChannelManager().getChannel(channelId));
		} catch (Exception e) {
			Logger.warn("EPGManager", "Can't find channel with id: " + channelId);
		}
		return program;
	}

	/**
	 * Joins the middleware address and the list path, substitutes the region id, then appends the
	 * parameters in map order. Null keys or values are skipped with a warning.
	 */
	private String buildEpgListUrl(User user, LinkedHashMap<String, String> params) {
		ConfigurationStore config = ConfigurationManager.getInstance();

		// Middleware address
		String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
				// Program list url
				config.get("local.EPG_LIST_URL", String.class);

		// Replace region id
		address = address.replace(
				"{regionId}",
				String.valueOf(user.getRegionId())
		);

		boolean first = true;
		for (String key : params.keySet()) {
			// The separator logic runs only for parameters actually appended, so a skipped first
			// entry does not leave a stray "&".
			if (key == null) {
				Logger.warn("wont add param to request since key is null");
				continue;
			}

			String value = params.get(key);
			if (value == null) {
				Logger.warn("wont add param " + key + " to request since value is null");
				continue;
			}


			if (first) {
				address += "?";
				first = false;
			} else {
				address += "&";
			}

			// Only values are URL-encoded as UTF-8; keys are appended as they are. On an encoding
			// error the separator has already been added but the pair is not.
			try {
				address += key + "=" + URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.error("EPGManager", e);
			}
		}

		return address;
	}

	/**
	 * Builds the details URL by substituting region id and program id into the configured
	 * template; placeholders absent from the template are left unchanged by replace.
	 */
	private String buildProgramDetailsUrl(User user, String programId) {
		ConfigurationStore config = ConfigurationManager.getInstance();

		// Middleware address
		String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
				// Program details url
				config.get("local.PROGRAM_DETAILS_URL", String.class);

		// Replace parts
		address = address.replace(
				"{regionId}",
				String.valueOf(user.getRegionId())
		).replace(
				"{programId}",
				programId
		);

		return address;
	}

	/**
	 * Recommendations are addressed per region and per profile id.
	 */
	private String buildRecommendationsUrl(User user) {
		ConfigurationStore config = ConfigurationManager.getInstance();

		// Middleware address
		String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
				// Recommendations url
				config.get("local.RECOMENDATIONS_URL", String.class);

		// Replace parts
		address = address.replace(
				"{regionId}",
				String.valueOf(user.getRegionId())
		).replace(
				"{userId}",
				String.valueOf(user.getProfileId())
		);

		return address;
	}

	private String buildRemindersUrl(User user) {
		ConfigurationStore config = ConfigurationManager.getInstance();

		// Middleware address
		String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
				// Reminders url
				config.get("local.REMINDERS_URL", String.class);

		// Replace parts
		address = address.replace(
				"{regionId}",
				String.valueOf(user.getRegionId())
		).replace(
				"{userId}",
				String.valueOf(user.getProfileId())
		);

		return address;
	}

	/**
	 * Same template approach with three substitutions; addReminder posts to this URL and
	 * removeReminder puts to it.
	 */
	private String buildReminderProgramUrl(User user, String programId) {
		ConfigurationStore config = ConfigurationManager.getInstance();

		// Middleware address
		String address = config.get("local.MIDDLEWARE_ADDRESS", String.class) +
				// Reminder program url
				config.get("local.REMINDERS_PROGRAM_URL", String.class);

		// Replace parts
		address = address.replace(
				"{regionId}",
				String.valueOf(user.getRegionId())
		).replace(
				"{userId}",
				String.valueOf(user.getProfileId())
		).replace(
				"{programId}",
				programId
		);

		return address;
	}

	/**
	 * Requests the recommendation list with the language parameter, using the no-parse list type;
	 * the final false differs from the EPG listing call, which passes true.
	 */
	private CacheResponse<List<Program>> fetchRecommendations() throws NoUserLoggedInException, RestApiException {
		User user = UserManager.getInstance().getCurrentUser();

		// Url params
		RequestParams params = new RequestParams();
		params.add(
				"language",
				LocalizationManager.getInstance().getCountryCode()
		);

		return RestApiClient.getInstance().getCachedList(
				new EpgItemListNoParse(),
				EpgItemListNoParse.class,
				buildRecommendationsUrl(user),
				params,
				false
		);
	}

	/**
	 * Reminders are cached per profile id. On a miss they are fetched and cached for the
	 * response's max-age, and the same body is returned.
	 */
	private List<Reminder> loadReminders() throws NoUserLoggedInException, RestApiException {
		User user = UserManager.getInstance().getCurrentUser();
		List<Reminder> reminders = CacheManager.getInstance().get(
				CacheKey.REMINDERS_LIST,
				String.valueOf(user.getProfileId()),
				List.class
		);
		if (reminders != null) {
			return reminders;
		}
		CacheResponse<List<Reminder>> cachedResponse = fetchReminders();
		CacheManager.getInstance().putWithExpiry(
				CacheKey.REMINDERS_LIST,
				String.valueOf(user.getProfileId()),
				cachedResponse.getBody(),
				cachedResponse.getMaxAge()
		);
		return cachedResponse.getBody();
	}

	private CacheResponse<List<Reminder>> fetchReminders() throws NoUserLoggedInException, RestApiException {
		User user = UserManager.getInstance().getCurrentUser();

		// Url params
		RequestParams params = new RequestParams();
		params.add(
				"language",
				LocalizationManager.getInstance().getCountryCode()
		);

		return RestApiClient.getInstance().getCached(
				EpgEntryList.class,
				buildRemindersUrl(user),
				null
		);
	}

	/**
	 * Asks the REST client's getCachedOnly for the program's details with the language parameter;
	 * requestProgram treats a null body as not found.
	 */
	private CacheResponse<Program> fetchProgramFromServer(String programId) throws NoUserLoggedInException, RestApiException {
		User user = UserManager.getInstance().getCurrentUser();

		// Url params
		RequestParams params = new RequestParams();
		params.add(
				"language",
				LocalizationManager.getInstance().getCountryCode()
		);

		return RestApiClient.getInstance().getCachedOnly(
				Program.class,
				buildProgramDetailsUrl(user, programId),
				params
		);
	}
}
