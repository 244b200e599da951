package tv.fenlebex.library.managers.theme.impl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.user.api.model.User;

/**
 * Holds the theme: values such as colours and enabled menu tabs, images that replace the app's
 * drawables, and the font files. The theme package is a zip fetched by {@link ThemeDownloader} from
 * THEME_PACKAGE_LOCATION. It holds theme.json, a flat JSON object of keys and values, and PNG
 * images named after the drawables they replace, e.g. default_poster.png for
 * R.drawable.default_poster.
 */
public class ThemeManager {

	private static final String TAG = "ThemeManager";
	private static final String VALUES_FILE = "theme.json";
	private static final String DEFAULT_THEME = "default";

	private static ThemeManager instance;

	/**
	 * One folder per theme name, holding the downloaded zip and its unpacked files.
	 */
	private final File themesFolder;
	/**
	 * Empty until a theme has been loaded.
	 */
	private volatile Map<String, String> values = new HashMap<>();
	private File imagesFolder;
	private final Map<Integer, BitmapDrawable> images = new HashMap<>();

	private ThemeManager() {
		themesFolder = new File(InitializationManager.getInstance().getFilesDir(), "themes");
	}

	public static synchronized void initialize() {
		if (instance == null) {
			instance = new ThemeManager();
		}
	}

	public static ThemeManager getInstance() {
		if (instance == null) {
			initialize();
		}
		return instance;
	}

	/**
	 * The application's own resources, without the theme's images.
	 */
	public static Resources getResources() {
		return InitializationManager.getInstance().getContext().getResources();
	}

	/**
	 * Fetches the theme of the user's region, or the default theme without a user, and loads it.
	 * When the server cannot be asked, the package downloaded for that theme before is loaded.
	 *
	 * @return true when a theme was loaded
	 */
	public Boolean downloadTheme(User user) {
		String themeName = user != null ? String.valueOf(user.getRegionId()) : DEFAULT_THEME;
		File folder = new File(themesFolder, themeName);
		ThemeResult result = new ThemeDownloader(folder.getPath(), themeName, "theme", user != null).download();

		File zip = result != null ? new File(result.getPath()) : new File(folder, "theme.zip");
		File unpacked = new File(folder, "unpacked");
		if (!zip.exists()) {
			Logger.warn(TAG, "No theme package for theme " + themeName);
			return false;
		}
		try {
			if ((result != null && result.isChanged()) || !unpacked.exists()) {
				unzip(zip, unpacked);
			}
			load(unpacked);
			Logger.info(TAG, "Theme " + themeName + " loaded");
			return true;
		} catch (IOException e) {
			Logger.error(TAG, e);
			return false;
		}
	}

	/**
	 * Entries are written by their file name only, so the unpacked theme is one flat folder.
	 */
	private void unzip(File zip, File target) throws IOException {
		target.mkdirs();
		for (File old : target.listFiles()) {
			old.delete();
		}
		ZipInputStream input = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				OutputStream output = new FileOutputStream(new File(target, new File(entry.getName()).getName()));
				try {
					int count;
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
				} finally {
					output.close();
				}
			}
		} finally {
			input.close();
		}
	}

	private synchronized void load(File folder) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(new File(folder, VALUES_FILE)), "UTF-8");
		try {
			values = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
			}.getType());
		} finally {
			reader.close();
		}
		imagesFolder = folder;
		images.clear();
	}

	/**
	 * @throws IllegalArgumentException if the theme has no value for the key
	 */
	public <T> T getValue(String key, Class<T> type) throws IllegalArgumentException {
		String value = values.get(key);
		if (value == null) {
			throw new IllegalArgumentException("Theme has no value for " + key);
		}
		return type.cast(value);
	}

	/**
	 * The theme's image for the drawable, or the app's own drawable when the theme has none.
	 */
	public Drawable getDrawable(int resourceId) {
		BitmapDrawable themed = getThemeImage(resourceId);
		return themed != null ? themed : ContextCompat.getDrawable(InitializationManager.getInstance().getContext(), resourceId);
	}

	/**
	 * As getDrawable, for drawables that are bitmaps.
	 */
	public BitmapDrawable getBitmapDrawable(int resourceId) {
		return (BitmapDrawable) getDrawable(resourceId);
	}

	private synchronized BitmapDrawable getThemeImage(int resourceId) {
		if (imagesFolder == null) {
			return null;
		}
		if (!images.containsKey(resourceId)) {
			File file = new File(imagesFolder, getResources().getResourceEntryName(resourceId) + ".png");
			Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			images.put(resourceId, bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
		}
		return images.get(resourceId);
	}

	/**
	 * Scales a text size in pixels by the theme's "font-scale" factor. A theme without one keeps
	 * the size.
	 */
	public int scaleTextSize(int size) {
		String scale = values.get("font-scale");
		return scale != null ? Math.round(size * Float.parseFloat(scale)) : size;
	}

	/**
	 * Scales the bitmap to the given height, keeping its aspect ratio.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int size) {
		int width = bitmap.getWidth() * size / bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, width, size, true);
	}

	/**
	 * Asset path of the font file for the weight, e.g. fonts/semi_bold.ttf.
	 */
	public String getFontPath(FontWeight weight) {
		return "fonts/" + weight.name().toLowerCase(Locale.US) + ".ttf";
	}
}
