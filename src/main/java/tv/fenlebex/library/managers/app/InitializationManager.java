/*
 * Starts the library once per process and reports when it is ready. initialize runs user migration
 * and manager setup synchronously. It then starts an async chain that fetches the current user and
 * downloads the theme for that user, or for null if the fetch failed. Either theme outcome comes
 * back here as a THEME_LOADED event. A shared counter of two pending steps is decremented after
 * the synchronous setup and on each THEME_LOADED; reaching zero marks the library initialized and
 * dispatches MANAGERS_INITIALIZED. A CONFIGURATION_REFRESHED event reruns the user and theme
 * chain.
 */
package tv.fenlebex.library.managers.app;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.LibraryCore;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.db.migration2.UsersMigration;
import tv.fenlebex.library.managers.advertising.impl.AdvertisingManager;
import tv.fenlebex.library.managers.configuration.ConfigurationItem;
import tv.fenlebex.library.managers.bookmarks.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.impl.ContentDataManager;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.ThemeLoadedEvent;
import tv.fenlebex.library.managers.initialization.api.InitializationContext;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.messaging.client.MessagingClient;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.statistics.impl.StatisticsManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Manages system initialization.
 */
public class InitializationManager implements EventListener, InitializationContext {

	private static boolean initialized;
	/**
	 * Steps left before MANAGERS_INITIALIZED: the synchronous setup and one theme load. Each
	 * initialize call resets it to 2, and only the decrement that lands exactly on zero
	 * dispatches.
	 */
	private static int pendingInitializers;

	private static InitializationManager instance;

	private Activity activity;
    private final Context context;
	private final File filesDir;
    /**
     * Set only on the first initialize; later calls leave it unchanged whatever item they pass.
     */
    private static ConfigurationItem configuration;


    private InitializationManager(File filesDir, Context context) {
		this.filesDir = filesDir;
        this.context = context;
		initialized = false;
		// Registered here, before loadUser starts the theme download, so the THEME_LOADED event
		// cannot be missed. The server configuration fetched after a login names where the theme
		// is, so the theme is checked again when it arrives.
		EventBus.getInstance().register(this, new EventType[] { EventType.THEME_LOADED, EventType.CONFIGURATION_REFRESHED });
	}

	/**
	 * Later calls skip all manager setup and ignore item. They still reset the counter, count
	 * setup as done and reload user and theme, so MANAGERS_INITIALIZED is dispatched again when
	 * that theme event arrives.
	 */
	public static void initialize(Context context, ConfigurationItem item) {
		pendingInitializers = 2;
		if (instance == null) {
			instance = new InitializationManager(context.getFilesDir(), context);
            configuration = item;
            // Migration runs before any manager is set up. Logging follows the item's secure flag,
            // and its cacheable flag configures both GenericDvbManager and MediaPlayerManager's
            // Stb mode.
            UsersMigration.migrateUsers(context);
            Logger.setLoggingEnabled(item.getSecure());
            LibraryCore.initialize();
            ConfigurationManager.initialize();
			LocalizationManager.initialize();
            DeviceManager.ensureInstance();
			ThemeManager.initialize();
            CacheManager.initialize();
            ContentDataManager.initialize();
            MessagingClient.init();
            BookmarkManagerImpl.initialize();
            UserManager.getInstance();
            ContentManager.initialize();
            ContentQueryManager.initialize();
            StatisticsManager.init();
            AdvertisingManager.init();
            GenericDvbManager.configure(item.getCacheable());
            MediaPlayerManager.setStbMode(item.getCacheable());

			// Counts the synchronous setup as done (2 becomes 1), which leaves only the theme load
			// started next.
			checkInitialized();

            loadUser();
		} else {
			checkInitialized();
            loadUser();

			// We are in a re-initialization
			Logger.debug("InitializationManager", "All managers are initialized, checking theme.");
		}
	}

    /**
     * A failed user fetch still reaches loadTheme, with null as the user, so the theme step runs
     * either way.
     */
    private static void loadUser() {
        new AsyncLibraryTask<User>(new AsyncWork<User>() {
            @Override
            public User run() throws Exception {
                return fetchUser();
            }

            public User fetchUser() throws Exception {
                return UserManager.getInstance().getCurrentUser();
            }
        }, new ResponseCallback<User>() {
            @Override
            public void onSuccess(User user) {
                handleUser(user);
            }

            public void handleUser(User user) {
                loadTheme(user);
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadTheme(null);
            }
        }).execute();
    }

	/**
	 * Both outcomes dispatch THEME_LOADED, carrying the download's Boolean on success or false on
	 * failure, so the pending counter is decremented either way.
	 */
	private static void loadTheme(final User user) {
		new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
			@Override
			public Boolean run() throws Exception {
				return fetchTheme();
			}
			
			public Boolean fetchTheme() {
				return ThemeManager.getInstance().downloadTheme(user);
			}
		}, new ResponseCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				handleThemeResult(result);
			}
			
			public void handleThemeResult(Boolean success) {
				EventBus.getInstance().dispatch(EventType.THEME_LOADED, new ThemeLoadedEvent(success.booleanValue()));
				Logger.info("InitializationManager", "Successfully downloaded theme");
			}
			
			@Override
			public void onFailure(Throwable t) {
				EventBus.getInstance().dispatch(EventType.THEME_LOADED, new ThemeLoadedEvent(false));
				Logger.error("InitializationManager", "Failed to download theme " + (t != null ? t.toString() : ""));
			}
		}).execute();
	}

	/**
	 * Throws IllegalStateException until the first initialize has created the instance.
	 */
	public static InitializationContext getInstance() throws IllegalStateException {
		if (instance == null) {
			throw new IllegalStateException("Application is not initialized!");
		}
		return instance;
	}

	public static boolean isInitialized() {
		return instance != null && initialized;
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public File getFilesDir() {
		return filesDir;
	}
	
	@Override
    public Context getContext() {
        return this.context;
    }

	/**
	 * CONFIGURATION_REFRESHED loads user and theme again, and the THEME_LOADED that follows
	 * decrements the counter once more. Other event types are ignored.
	 */
	@Override
	public void onEvent(EventType type, Event e) {
		Logger.debug("InitializationManager", "Received event: " + type.name());
		switch (type) {
			case THEME_LOADED:
				checkInitialized();
				break;
			case CONFIGURATION_REFRESHED:
				loadUser();
				break;
		}
	}

	/**
	 * Synchronized on the class since it runs both on the initialize caller and on event delivery.
	 * Example: after setup the counter is 1; THEME_LOADED makes it 0 and dispatches; a further
	 * decrement gives -1 and dispatches nothing.
	 */
	private static synchronized void checkInitialized() {
		pendingInitializers--;
		if (pendingInitializers == 0) {
			initialized = true;
			Logger.debug("InitializationManager", "Managers initialized. Dispatching event.");
			EventBus.getInstance().dispatch(EventType.MANAGERS_INITIALIZED);
		}
	}

    @Override
    public ConfigurationItem getConfiguration() {
        return configuration;
    }
}
