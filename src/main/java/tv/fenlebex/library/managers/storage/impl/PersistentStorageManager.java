package tv.fenlebex.library.managers.storage.impl;

import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.db.repository.DataRepository;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.storage.api.PersistentStorage;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Singleton that stores objects as files and strings in the data repository. It also periodically
 * deletes expired image files.
 */
public class PersistentStorageManager implements PersistentStorage {

	private static PersistentStorageManager instance;

	private Runnable cleanupTask = new Runnable() {

		@Override
		public void run() {
			cleanup();
		}
	};

	private Handler handler;
	private boolean cleanupScheduled;

	private PersistentStorageManager() {
		// The Handler binds to the Looper of the creating thread, so the first getInstance call
		// must come from a thread with a Looper.
		this.handler = new Handler();
		this.cleanupScheduled = false;

		// First cleanup 4 seconds after creation.
		handler.postDelayed(cleanupTask, 4000);
	}

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return the instance
	 */
	public static PersistentStorage getInstance() {
		// Created lazily on the first call.
		if (instance == null) {
			instance = new PersistentStorageManager();
		}
		return instance;
	}

	/**
	 * Uses Java serialization, so the object graph must be Serializable. Writes are serialized by
	 * the lock, reads are not.
	 */
	@Override
	public synchronized void write(Object object, String fileName) throws IOException {
		File file = new File(InitializationManager.getInstance().getFilesDir(), fileName);

		try (FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutput out = new ObjectOutputStream(fileOut)) {
			out.writeObject(object);
			out.flush();
		}

		// Size is whole kB by integer division: 1500 bytes logs as 1 kB.
		Logger.debug("PersistentStorageManager", "Saved data to " + file.getAbsolutePath() + " of size " + (file.length() / 1024) + " kB");
	}

	@Override
	public Object read(String fileName) throws IOException, ClassNotFoundException {
		// Locate it.
		File file = new File(InitializationManager.getInstance().getFilesDir(), fileName);

		Logger.debug("PersistentStorageManager", "Reading " + file.getAbsolutePath() + " of size " + (file.length() / 1024) + " kB");

		// Read from disk using FileInputStream
		try (FileInputStream fileIn = new FileInputStream(file);
				ObjectInput in = new ObjectInputStream(fileIn)) {
			// Read object using ObjectInputStream
			return in.readObject();
		}
	}

	/**
	 * Cleans up the local storage.
	 */
	public void cleanup() {
		// Only cleanup now if there is not a cleanup task running.
		if (!this.cleanupScheduled) {
			// The flag keeps a second call from starting another pass while the background thread
			// runs.
			this.cleanupScheduled = true;

			// Clear any waiting cleanup tasks.
			handler.removeCallbacksAndMessages(null);

			// Runs off the handler thread because it lists and deletes files.
			new Thread() {

				@Override
				public void run() {
					try {
						// Get all avatars to exclude.
						List<User> users = UserManager.getInstance().getUsers();
						List<String> imageUrls = new ArrayList<String>();
						// Any file whose name equals a user's avatar URL is kept regardless of
						// age.
						for (User user : users) {
							imageUrls.add(user.getAvatarUrl());
						}

						// Loop images.
						File[] files = InitializationManager.getInstance().getFilesDir().listFiles();
						if (files != null) {
							for (File file : files) {
								// Only other files are checked for type and expiry.
								if (!imageUrls.contains(file.getName())) {
									deleteStaleFile(file);
								}
							}
						}

						// The timer is in minutes: a value of 30 posts the next run after
						// 1,800,000 ms. Only a completed pass posts the next run.
						handler.postDelayed(cleanupTask, TimeUnit.MINUTES.toMillis(ConfigurationManager.getInstance().get("local.AUTOMATIC_IMAGE_CLEANUP_MIN_TIMER", Integer.class)));
						PersistentStorageManager.this.cleanupScheduled = false;
					} catch (Exception e) {
						// The flag is cleared here too, so a later call can start a new pass.
						PersistentStorageManager.this.cleanupScheduled = false;
					}
				}
			}.start();
		}
	}

	@Override
	public void put(String key, String value) {
		DataRepository.getInstance().putCache(key, value);
	}

	@Override
	public String get(String key) {
		return DataRepository.getInstance().getCache(key);
	}

	/**
	 * Deletes the stale file if it is stale.
	 * 
	 * @param file the file
	 */
	private void deleteStaleFile(File file) {
		// Only regular image files past their expiry are deleted.
		if (file != null && !file.isDirectory() && file.exists() && this.isImageFile(file) && this.isExpired(file.lastModified())) {
			file.getName();
			file.delete();
		}
	}

	/**
	 * Checks if a file is an image.
	 * 
	 * @param file the {@link File}
	 * @return <code>true</code> if the file is an image; <code>false</code> otherwise
	 */
	private boolean isImageFile(File file) {
		List<String> types = new ArrayList<String>(Arrays.asList("image/png", "image/jpeg"));
		// The type comes from the file extension alone. A name without a known extension maps to
		// null and the file is kept.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		return types.contains(type);
	}

	/**
	 * Checks if a file (i.e. image) date is expired.
	 * 
	 * @param fileDate the file date
	 * @return <code>true</code> if expired; <code>false</code> otherwise
	 */
	private boolean isExpired(long fileDate) {
		// A file is expired once its expiry time is strictly before now.
		return this.getExpiryDate(fileDate).before(Clock.now());
	}

	/**
	 * Returns final expiry date.
	 * 
	 * @return the expiry date
	 */
	private Date getExpiryDate(long fileDate) {
		// Use the image expiry time if set, the default one otherwise.
		int time;
		CacheManager cm = (CacheManager) CacheManager.getInstance();
		// The IMAGE entry, when present, overrides DEFAULT. Both hold a lifetime in seconds.
		if (cm.contains(CacheKey.IMAGE.toString())) {
			time = (Integer) cm.getValue(CacheKey.IMAGE.toString());
		} else {
			time = (Integer) cm.getValue(CacheKey.DEFAULT.toString());
		}
		// Example: a file modified at 10:00:00 with 3600 expires at 11:00:00.
		return Clock.add(new Date(fileDate), Calendar.SECOND, time);
	}

}
