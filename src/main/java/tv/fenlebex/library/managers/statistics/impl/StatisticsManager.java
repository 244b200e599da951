/*
 * Collects viewing and interaction statistics from event-bus events and posts them in batches to
 * the middleware. onEvent turns bookmarks, ads and player status changes into StatEvent objects,
 * and addEvent queues finished events in pendingEvents. At most one trailer, movie or channel
 * session is open at a time, and starting one kind closes the others. A one-shot Timer runs
 * flushEvents after intervalSeconds, each flush schedules the next, and reaching the batch limit
 * flushes early. The license sets enabled, which gates channel recording and flushing; logout,
 * pause and destroy clear it and stop the timer.
 */
package tv.fenlebex.library.managers.statistics.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.AdvertisementWatchedEvent;
import tv.fenlebex.library.managers.events.impl.BookmarkAddedEvent;
import tv.fenlebex.library.managers.events.impl.ChannelSetEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.statistics.api.StatisticsTracker;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class StatisticsManager implements EventListener, StatisticsTracker{

	static private final String TAG = "d";
	/**
	 * A flush is forced when the queue reaches one more than this, on the 21st event. With a
	 * channel set, that post carries 22 items including the snapshot.
	 */
	static private final int MAX_EVENTS_PER_MESSAGE = 20;  
	private static StatisticsTracker instance;
	
	/**
	 * False until a license check succeeds; onEvent reads it for CHANNEL_SET, and scheduleFlush
	 * and flushEvents read it too.
	 */
	private boolean enabled = false;
	/**
	 * Seconds between timed flushes, read once in the constructor. Zero means no timed flush,
	 * leaving only the batch-limit flush.
	 */
	private int intervalSeconds; 
	
	/**
	 * Non-null only while a flush is scheduled. Each schedule makes a new Timer, because a
	 * cancelled Timer cannot take new tasks.
	 */
	private Timer timer;
	
	/**
	 * Last channel from CHANNEL_SET. While this and channel are both set, every flush adds a
	 * currently-watched snapshot; nothing in this class clears them.
	 */
	private String channelUid;
	private ChannelMediaType channel;
	/**
	 * Created lazily and replaced by a new list after every enabled flush.
	 */
	private ArrayList<StatEvent> pendingEvents;

	/**
	 * Open playback sessions, one field per kind; a non-null field means that kind is being timed.
	 */
	private VodWatchedStatEvent movieWatch;
	private VodTrailerWatchedStatEvent trailerWatch;
	private LiveTvWatchedStatEvent channelWatch;
	

	//This object should receive these events
	private static EventType[] SUBSCRIBED_EVENTS = {EventType.CHANNEL_SET,EventType.USER_LOGGED_IN,EventType.USER_LOGGED_OUT,EventType.BOOKMARK_ADDED,EventType.PLAYER_STATUS_CHANGED,EventType.LICENSE_REFRESHED,EventType.APPLICATION_PAUSED,EventType.APPLICATION_RESUMED,EventType.APPLICATION_STARTED,EventType.APPLICATION_DESTROYED,EventType.ADVERTISEMENT_WATCHED};
	
	
	/**
	 * This defines the task which is scheduled to flush the current events
	 *
	 */
	class FlushTask extends TimerTask{
		
		@Override
		public void run() {
			// Catching here keeps failures logged. If flushEvents throws before its final
			// scheduleFlush, no further timed flush happens until a login, start, resume or
			// batch-limit flush reschedules it.
			try {
				flushEvents();
			
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			
		}
	}
	
	/**
	 * Private constructor, use {@link #init()}
	 */
	private StatisticsManager() {
		//Register for events!
		EventBus.getInstance().register(this, false, SUBSCRIBED_EVENTS);
		
		// The interval is read only here, so later configuration changes do not affect this
		// instance.
		intervalSeconds = ConfigurationManager
				.getInstance()
				.get("core.statistics.INTERVAL", Integer.class).intValue();
	}
	
	/**
	 * Creates an instance
	 */
	public static void init(){
		// Creates the single instance on the first call; later calls do nothing.
		if (instance == null){
			Logger.info(TAG, "Statistics manager not init. Init start!!!");
			instance = new StatisticsManager();
		}
	}

	/*
	 * Creates the statistics URL for the current user
	 */
	private String buildStatisticsUrl(User user){
		
		ConfigurationStore configStore = ConfigurationManager.getInstance();

		String url = configStore.get("local.MIDDLEWARE_ADDRESS", String.class) +
		              configStore.get("local.STATISTICS_URL", String.class);

		
		// The two configured parts are joined and the placeholders filled: a template
		// x/{regionId}/y/{userId} with region 3 and profile 42 gives x/3/y/42.
		url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
		url = url.replace("{userId}", String.valueOf(user.getProfileId()));
		
		return url;
	}
	
	/*
	 * Schedules the flusher task in intervalSeconds seconds when statistics are enabled
	 */
	private synchronized void scheduleFlush(){
		
		//Cancel flush task
		cancelFlush();
		
		//Stat disabled, return
		if (!enabled){
			return;
		}
		
		// cancelFlush has just set timer to null, so only the interval decides. The task runs
		// once, for example after 60 s as 60000 ms, and flushEvents schedules the next one.
		if (timer == null && intervalSeconds != 0){
			timer = new Timer();
			try{
				//Schedule stat task
				timer.schedule(new FlushTask(), intervalSeconds*1000);
			}catch(IllegalStateException e){
				Logger.error(TAG, e);
			}
		}
	}
	
	/*
	 * Stops the flush task
	 */
	private synchronized void cancelFlush(){
		
		if (timer != null){
			// Cancel stops the Timer thread and drops its pending task. A task already running
			// still finishes, which lets flushEvents reschedule from inside the task.
			timer.cancel();
		}
		
		timer = null;
	}
	
	@Override
	public void onEvent(EventType eventType, Event event) {
		
		// Channel info is recorded only while enabled, so a channel set before the license check
		// gives no snapshot until the next CHANNEL_SET.
		if (eventType == EventType.CHANNEL_SET && enabled){
			
			try {
				// A null or wrong-typed event throws here and is logged, keeping the previous
				// channel info.
				com.google.common.base.Preconditions.checkNotNull(event, "event for event type CHANNEL_SET is obligatory!");
				com.google.common.base.Preconditions.checkArgument(event instanceof ChannelSetEvent, "event must be of type ChannelSetEvent!");
				
				ChannelSetEvent csEvent = (ChannelSetEvent)event;
				
				this.channelUid = csEvent.getChannelUid();
				this.channel = csEvent.getMediaType();
				
			} catch (Exception e) {
				Logger.error(TAG, e);
			}

		} 
		else if (eventType == EventType.LICENSE_REFRESHED) {
		
			// Only enabled is updated; the timer is neither started nor stopped. If the timer was
			// not running, flushes resume on the next login, start or resume.
			refreshLicenseState();
		
		}
		else if (eventType == EventType.USER_LOGGED_IN || eventType == EventType.APPLICATION_STARTED || eventType == EventType.APPLICATION_RESUMED){
		
			// The license is checked first because scheduleFlush does nothing while disabled.
			refreshLicenseState();
			scheduleFlush();
		
		} 
		else if (eventType == EventType.USER_LOGGED_OUT || eventType == EventType.APPLICATION_DESTROYED || eventType == EventType.APPLICATION_PAUSED){
		
			// pendingEvents and any open session are kept. Sessions keep timing, and events go out
			// with a later enabled flush.
			enabled = false;
			cancelFlush();
		}
		else if (eventType == EventType.BOOKMARK_ADDED && event instanceof BookmarkAddedEvent){
			
			BookmarkAddedEvent bmEvent = (BookmarkAddedEvent)event;

			//Only user bookmarks are handled
			if (bmEvent.getBookmark().getType() == BookmarkType.USER){
				try {
					addEvent(createBookmarkStat(bmEvent.getBookmark().getContentUid()));
				} catch (Exception e) {
					Logger.error(TAG, e);
				}
			}
		
		}
		else if (eventType == EventType.PLAYER_STATUS_CHANGED && event instanceof PlayerStatusChangedEvent){
			PlayerStatusChangedEvent ps = (PlayerStatusChangedEvent)event;
			
			// Starting playback of one kind closes any open session of the other two kinds, so at
			// most one session is ever open.
			if (ps.getStatus() == PlayerAction.PLAY){
				if (ps.getContentType() == ContentType.MOVIE_TRAILER){
					
					//Stop movie watch in case an movie is playing while we start trailer playout
					if (this.movieWatch != null) {
						stopMovieWatch();
					}
					
					//Stop channel watch
					if (this.channelWatch != null) {
						stopChannelWatch();
					}

					
					// The same uid keeps the open trailer session. A different uid, such as
					// trailer B after trailer A, closes A with its duration, queues it and opens
					// B.
					if (trailerWatch == null){
					    trailerWatch = createTrailerWatch(ps.getContentUid());
					} else if (!ps.getContentUid().equals(this.trailerWatch.getMediaUid()) && !ps.getContentUid().equals(this.trailerWatch.getMediaUid()))  {
						Logger.debug(TAG, "Playing different trailer, mark previous as ended");
						this.trailerWatch.stop();
						addEvent(this.trailerWatch);
						this.trailerWatch = createTrailerWatch(ps.getContentUid());
					}
				}
				else if (ps.getContentType() == ContentType.MOVIE){

					//Stop trailer watch in case an trailer is playing while we start move playout
					if (this.trailerWatch != null) {
						stopTrailerWatch();
					}

					//Stop channel watch
					if (this.channelWatch != null) {
						stopChannelWatch();
					}
							
					
					// Same rule as for trailers, but movie sessions are closed through
					// updateDuration.
					if (this.movieWatch == null){
					    this.movieWatch = createMovieWatch(ps.getContentUid());
					    
					} else if (!ps.getContentUid().equals(this.movieWatch.getMediaUid()) && !ps.getContentUid().equals(this.movieWatch.getMediaUid()))  {
						Logger.debug(TAG, "Playing different movie, mark previous as ended");
						this.movieWatch.updateDuration();
						addEvent(this.movieWatch);
						this.movieWatch = createMovieWatch(ps.getContentUid());
					}
				}
				else if (ps.getContentType() == ContentType.CHANNEL){
					
					//Stop movie watch in case an movie is playing while we start channel playout
					if (this.movieWatch != null) {
						stopMovieWatch();
					}
					
					//Stop trailer watch in case an trailer is playing while we start channel playout
					if (this.trailerWatch != null) {
						stopTrailerWatch();
					}
							
					
					// The stored uid comes from the channel lookup in createChannelWatch, so the
					// comparison here is against that uid.
					if (this.channelWatch == null) {
					    this.channelWatch = createChannelWatch(ps.getContentUid());
					    
					} else if (!ps.getContentUid().equals(this.channelWatch.getChannelUid()) && !ps.getContentUid().equals(this.channelWatch.getChannelUid()))  {
						Logger.debug(TAG, "Playing different channel, mark previous as ended");
						this.channelWatch.stop();
						addEvent(this.channelWatch);
						this.channelWatch = createChannelWatch(ps.getContentUid());
					}
				}
				else {
					// Another content type closes only the first open session found, checking
					// trailer, then movie, then channel.
					if (this.trailerWatch != null){
						Logger.debug(TAG, "Some other content played, stopping MOVIE TRAILER watch stat collection");
						stopTrailerWatch();
					} else if (this.movieWatch != null){
						Logger.debug(TAG, "Some other content played, stopping MOVIE watch stat collection");
						stopMovieWatch();
					} else if (this.channelWatch != null){
					   Logger.debug(TAG, "Some other content played, stopping CAHENNEL watch stat collection");
					   stopChannelWatch();
				    }
			    }
					
			} else if (ps.getStatus() == PlayerAction.STOPPED){
				// A stop closes a session only when its uid matches; a stop for another uid of the
				// same kind is ignored.
				if (ps.getContentType() == ContentType.MOVIE_TRAILER){
					if (this.trailerWatch != null){
						if (ps.getContentUid().equals(trailerWatch.getMediaUid())){
							Logger.debug(TAG, "Stopped trailer playout detected");
							stopTrailerWatch();
						}
					}
				} else if (ps.getContentType() == ContentType.MOVIE){
					if (this.movieWatch != null){
						if (ps.getContentUid().equals(movieWatch.getMediaUid())){
							Logger.debug(TAG, "Stopped movie playout detected");
							stopMovieWatch();
						}
					}
				} else if (ps.getContentType() == ContentType.CHANNEL){
					if (this.channelWatch != null){
						if (ps.getContentUid().equals(this.channelWatch.getChannelUid())){
							Logger.debug(TAG, "Stopped live playout detected");
							stopChannelWatch();
						}
					}
				} else {
					if (this.trailerWatch != null){
						Logger.debug(TAG, "Some other content stopped, stopping MOVIE TRAILER watch stat collection");
						stopTrailerWatch();
					} else if (this.movieWatch != null){
						Logger.debug(TAG, "Some other content stopped, stopping MOVIE watch stat collection");
						stopMovieWatch();
					} else if (this.channelWatch != null){
						Logger.debug(TAG, "Some other content stopped, stopping CHANNEL watch stat collection");
					    stopChannelWatch();
				    }
				}
			}
				
			
		
		}else if (eventType == EventType.ADVERTISEMENT_WATCHED && event instanceof AdvertisementWatchedEvent){
			List<Long> adUids = ((AdvertisementWatchedEvent)event).getAdvertisementUids();
			
			// One ad stat is made per uid. A failed creation gives null, which addEvent drops, and
			// any add may trigger an early flush.
			for (int i=0; i<adUids.size(); i++){
				addEvent(createAdStat(adUids.get(i)));
			}
		}
	}
	
	/*
	 * This must be invoked whenever live tv playout has finished 
	 */
	private void stopChannelWatch(){
		// The duration is fixed before queuing. The field is cleared even if it was already null,
		// so the next PLAY opens a fresh session.
		if ((this.channelWatch != null)){
			this.channelWatch.stop();
			addEvent(this.channelWatch);
		}
		this.channelWatch= null;
	}
	
	/*
	 * This must be invoked whenever trailer playout has finished 
	 */
	private void stopTrailerWatch(){
		if ((this.trailerWatch != null)){
			this.trailerWatch.stop();
			addEvent(this.trailerWatch);
		}
		this.trailerWatch= null;
	}

	/*
	 * This must be invoked whenever movie playout has finished 
	 */
	private void stopMovieWatch(){
		// Movie sessions use updateDuration in place of stop, then follow the same queue-and-clear
		// order.
		if ((this.movieWatch != null)){
			this.movieWatch.updateDuration();
			addEvent(this.movieWatch);
		}
		this.movieWatch= null;
	}

	
	/*
	 * Refreshes whether statistics are enabled by the license
	 */
	private void refreshLicenseState(){
		//Refresh if stats are enabled
		try {
			// Any failure in the license lookup disables statistics instead of keeping the
			// previous state.
			this.enabled = LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.USERSTATISTICS);
		} catch (Exception e) {
			this.enabled = false;
			Logger.error(TAG, e);
		}	
	}


	/*
	 * Sends all pending events to the middleware
	 */
	private synchronized void flushEvents() throws NoUserLoggedInException{
		
		//If we dont use stats, stop here
		if (!enabled){
			// When disabled, scheduleFlush cancels the timer and returns without scheduling, so
			// timed flushes stop; pending events stay queued.
			scheduleFlush();
			return;
		}
		
		// One snapshot is added per flush, so a channel set across three flushes gives three
		// snapshots. A failed creation returns null and is skipped.
		if (this.channelUid != null && this.channel != null){
			if (pendingEvents == null){
				pendingEvents = new ArrayList<StatEvent>();
			}
			
			StatEvent current = createCurrentlyWatchedStat();
			if (current != null){
				pendingEvents.add(current);
			}
		}
		
		if (pendingEvents != null && pendingEvents.size()>0) {
			Logger.debug(TAG, "Sending " + pendingEvents.size() + " events");
				RequestParams params = new RequestParams();
				JSONArray events = new JSONArray();
	
				for (StatEvent e : pendingEvents) {
	
					// Invalid events, such as a session shorter than one second, are logged and
					// left out. If none are valid, an empty array is still posted.
					if(e.isValid()){
						events.put(e.toJson());
					}
					else{
						Logger.error(TAG, "Skipping event since its not valid: " + e.toString());
					}
					
				}
	
				// The batch is sent as a JSON array string in the data parameter, alongside
				// regionId and userId.
				params.add("data", events.toString());
				
				try {
					
					// Any exception from the user lookup or the post is logged by the catch below
					// and ends this send.
					User user = UserManager.getInstance().getCurrentUser();
					
					params.add("regionId",  user.getRegionId());
					params.add("userId", user.getProfileId().longValue());
					
					if (user != null) {
						RestApiClient client = RestApiClient.getInstance();
						RestResponse response = client.post(buildStatisticsUrl(user), params);
	
						// 202 is logged as success, 400 as a bad parameter and anything else as an
						// error; no code leads to a retry.
						if (response.getCode() == 202) {
							Logger.debug(TAG, "Events flushed successfully");
						}
						else if( response.getCode() == 400 ){
							Logger.debug(TAG, "Invalid form parameter value given.");
						}
						else{
							Logger.error(TAG, "Error while flushing events");
						}
					}
				} catch (Exception e) {
					Logger.error(TAG, e);
				}
			} else{
				Logger.debug(TAG, "No events to be flushed");
			}

			// The queue is replaced whatever the outcome, so events from a failed or skipped post
			// are not sent again.
			pendingEvents = new ArrayList<StatEvent>();
		
		//Schedule next flush
		scheduleFlush();
	}

	/*
	 * Adds an event to the pending list and forces flush
	 */
	private synchronized void addEvent(StatEvent evt){
		// Null comes from a failed create helper and is dropped.
		if (evt == null){
			return;
		}
		Logger.debug(TAG, "Event generated: " + evt.toString());
		
		if (pendingEvents == null){
			pendingEvents = new ArrayList<StatEvent>();
		}
		
		pendingEvents.add(evt);
		
		//Flush if too many events
		if (pendingEvents.size()-1 >= MAX_EVENTS_PER_MESSAGE){
			// Reached when the queue holds 21 events. Cancelling first and letting flushEvents
			// reschedule restarts the interval. While disabled, flushEvents keeps the queue, so
			// this repeats on every later add.
			try {
				//Stop flusher task
				cancelFlush();
				//Flush
				flushEvents();
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
		}
	}
	
	/**
	 * @return a live tv watched stat object
	 */
	@SuppressWarnings("deprecation")
	private LiveTvWatchedStatEvent createChannelWatch(String id){
		// Both uid and media type come from the channel looked up by id. Any exception, including
		// one from a null user or channel, is logged and gives null.
		try{
			User user = UserManager.getInstance().getCurrentUser();
			String deviceId = DeviceManager.getInstance().getModelName();
			Channel ch = ContentManager.getInstance().getChannel(id);
			return new LiveTvWatchedStatEvent(user.getRegionId(), deviceId, user.getUserId(), ch.getUid(), ch.getMediaType());
		
		}catch(Exception e){
			Logger.error(TAG, e);
		}
		return null;
	}
	

	/**
	 * @return a 'currently watched' event using the last set channel info
	 */
	@SuppressWarnings("deprecation")
	private CurrentlyWatchedLiveTvStatEvent createCurrentlyWatchedStat(){
		// Uses the stored channel fields; flushEvents calls this only when both are non-null.
		try{
			User user = UserManager.getInstance().getCurrentUser();
			String deviceId = DeviceManager.getInstance().getModelName();
			return new CurrentlyWatchedLiveTvStatEvent(user.getRegionId(), deviceId, user.getUserId(), channelUid, channel);
		
		}catch(Exception e){
			Logger.error(TAG, e);
		}
		return null;
	}
	
	/*
	 * Creates a VOD bookmark created stat event
	 */
	@SuppressWarnings("deprecation")
	private VodBookmarkCreatedStatEvent createBookmarkStat(String id){
		try {
			User user = UserManager.getInstance().getCurrentUser();
			String deviceId = DeviceManager.getInstance().getModelName();
			return new VodBookmarkCreatedStatEvent(user.getRegionId(), deviceId, user.getUserId(), id);
			
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		
		return null;
	}
	
	/*
	 * Creates a movie trailer watched stat event
	 */
	@SuppressWarnings("deprecation")
	private VodTrailerWatchedStatEvent createTrailerWatch(String id){
		try {
			User user = UserManager.getInstance().getCurrentUser();
			String deviceId = DeviceManager.getInstance().getModelName();
			return new VodTrailerWatchedStatEvent(user.getRegionId(), deviceId, user.getUserId(), id);
			
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		
		return null;
	}
	
	/*
	 * Creates a movie watched stat event
	 */
	@SuppressWarnings("deprecation")
	private VodWatchedStatEvent createMovieWatch(String id){
		try {
			User user = UserManager.getInstance().getCurrentUser();
			String deviceId = DeviceManager.getInstance().getModelName();
			// Both the content uid and the media id from the query manager are stored. A failed
			// lookup gives null, so no session opens and the next movie PLAY tries again.
			String mediaId = ContentQueryManager.getInstance().getMediaById(id).getMediaId();
			return new VodWatchedStatEvent(user.getRegionId(), deviceId, user.getUserId(), id, mediaId);
			
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		
		return null;
	}
	
	/*
	 * Creates a TA watched stat event	 
	 */
	@SuppressWarnings("deprecation")
	private TaWatchedOnVodStatEvent createAdStat(long adId){
		try {
			User user = UserManager.getInstance().getCurrentUser();
			String deviceId = DeviceManager.getInstance().getModelName();
			// The ad uid is kept as a long; isValid later rejects uids of zero or less.
			return new TaWatchedOnVodStatEvent(user.getRegionId(), deviceId, user.getUserId(), adId);
			
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		
		return null;
	}
	
}
