package tv.fenlebex.library.managers.theme.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

public class ImageCache {

	private static final String TAG = "BitmapCache";

	/**
	 * Both arrays must stay ascending, because the step search returns the first entry above the
	 * measured size.
	 */
	private final int[] widthSteps;
	private final int[] heightSteps;

	private static ImageCache instance;

    /**
     * In-memory cache of image bytes.
     */
	private LruCache<String, byte[]> memoryCache = null;

    /**
     * Constructor. Initializes widthSteps and heightSteps and their default values.
     */
    private ImageCache() {
        widthSteps = new int[] { 32, 64, 96, 128, 192, 256, 320, 384, 512, 720, 1920 };
        heightSteps = new int[] { 32, 64, 96, 128, 192, 256, 320, 384, 512, 720, 1080 };
    }

    private void configureLoader(Context context) {
        // number of threads that load images
        final int THREAD_POOL_SIZE = 5;

        // specify LIFO (last-in-first-out) if you want the newest images to be displayed first,
        // otherwise FIFO (first-in-first-out) should be used
        QueueProcessingType QUEUE_ORDER = QueueProcessingType.LIFO;

        // maximum width and height of images kept in disk cache
        final int MEMORY_CACHED_BITMAP_MAX_WIDTH_PX = 1920;
        final int MEMORY_CACHED_BITMAP_MAX_HEIGHT_PX = 1920;

        // total disk cache size per app in bytes
        final long TOTAL_DISK_CACHE_MAX_SIZE = 1024 * 1024 * 30;

        DisplayImageOptions defaultOptions = new DisplayImageOptions
                .Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(300))
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        // create configuration for ImageLoader
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

        // the maximum thread pool size to use for decoding images
        builder.threadPoolSize(THREAD_POOL_SIZE);

        builder.denyCacheImageMultipleSizesInMemory();

        // use the default display options
        builder.defaultDisplayImageOptions(defaultOptions);

        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());

        // total cache size in bytes for the downloaded images on the disk
        builder.diskCacheSize((int) TOTAL_DISK_CACHE_MAX_SIZE);

        builder.diskCacheExtraOptions(MEMORY_CACHED_BITMAP_MAX_WIDTH_PX, MEMORY_CACHED_BITMAP_MAX_HEIGHT_PX, null);

        // the order of storing in the waiting-to-load pool
        builder.tasksProcessingOrder(QUEUE_ORDER);

        // initialize/configure ImageLoader
        ImageLoader.getInstance().init(builder.build());
    }

	/**
	 * The loader is configured once, at creation, with the context from InitializationManager.
	 * That context must exist before the first call.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			synchronized (ImageCache.class) {
				instance = new ImageCache();
			}

            instance.configureLoader(InitializationManager.getInstance().getContext());
		}
		return instance;
	}

    public void display(String url, int imagePlaceholder ,final View targetView, final ImageCallback callback) {
        Logger.debug(TAG, "Image URL ===> " + url);
        // Null is left alone so the placeholder branch below handles it. Any other string that is
        // not a valid URL gets the middleware address prepended.
        if (url != null && !URLUtil.isValidUrl(url)) {
            // it's definitely not full url, so it's just path
            String middlewareAddress = ConfigurationManager.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class);
            url = middlewareAddress + url;
        }

        final BitmapDrawable placeholder = ThemeManager
                .getInstance()
                .getBitmapDrawable(imagePlaceholder);

        // Null, "No image" markers and strings shorter than 15 characters get the placeholder
        // without any request.
        if (url == null || url.contains("No image")  || url.length() < 15) {
            if (targetView instanceof ImageView){
                callback.onImageLoaded(placeholder,(ImageView) targetView);
            } else {
                callback.onImageLoaded(placeholder);
            }
            return;
        }

        // if view with bitmap to render is present, check it's dimension and if so, add this information to the
        // download URI
        String dimensions = null;
        // A size hint needs a laid-out view, and height wins over width. With both dimensions 0
        // the URL stays unchanged.
        if (targetView != null) {
            if (targetView.getHeight() != 0) {
                dimensions = "h"+nextHeightStep(targetView.getHeight());
            }
            else if (targetView.getWidth() != 0) {
                dimensions = "w"+nextWidthStep(targetView.getWidth());
            }
        }

        if (dimensions != null) {
            // Example: height 100 turns "a.jpg" into "a.jpg?h128", or appends "&h128" when a query
            // already exists.
            if (url.contains("?")) {
                url += "&"+dimensions;
            }
            else {
                url += "?"+dimensions;
            }
        }

        if (targetView instanceof ImageView) {
            if (ImageLoader.getInstance().getLoadingUriForView((ImageView) targetView) != null){
                ImageLoader.getInstance().cancelDisplayTask((ImageView)targetView);
            }
        }
        // use the default display options
        DisplayImageOptions defaultOptions = new DisplayImageOptions
                .Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.NONE)
                .displayer(new FadeInBitmapDisplayer(300))
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .showImageOnLoading(placeholder)
                .build();

        // display image
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (targetView instanceof ImageView){
            ImageViewAware myViewAware = new ImageViewAware((ImageView) targetView, false);
            imageLoader.displayImage(url, myViewAware, defaultOptions, new ImageLoadListener(callback,(ImageView) targetView));
        }   else {
            imageLoader.loadImage(url, defaultOptions, new ImageLoadListener(callback));
        }
    }



	/**
	 * Rounds up to the first step strictly above the size: 128 becomes 192. Anything at or above
	 * the last step gets 1920.
	 */
	private int nextWidthStep(int width) {
		for (int step : widthSteps) {
			if (step > width) {
				return step;
			}
		}
		return widthSteps[widthSteps.length - 1];
	}

	/**
	 * Same rule for heights, capped at 1080.
	 */
	private int nextHeightStep(int height) {
		for (int step : heightSteps) {
			if (step > height) {
				return step;
			}
		}
		return heightSteps[heightSteps.length - 1];
	}

	public void clearMemoryCache() {
		Logger.warn(TAG, "Clearing IMAGE memory cache");

        // first clear the memory cache manually
        ImageLoader.getInstance().clearMemoryCache();

        // Dropping the reference lets the next putCachedBytes rebuild the cache from the current
        // memory class.
        if (memoryCache != null) {
            memoryCache.evictAll();
            memoryCache = null;
        }
	}

	byte[] getCachedBytes(String key) {
		// Null before the first put and after clearMemoryCache.
		if (memoryCache == null) {
			return null;
		}
		return memoryCache.get(key);
	}

	void putCachedBytes(String key, byte[] bytes) {
		if (memoryCache == null) {
			Context context = InitializationManager.getInstance().getContext();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memClass = activityManager.getMemoryClass();

			// create LruCache for byte[] images, sized from the memory class
			final int cacheSize = memClass / 8;

			// sizeOf is not overridden, so each entry counts as 1 and the limit is an entry count.
			// A memory class of 64 allows 8 images.
			memoryCache = new LruCache<String, byte[]>(cacheSize) {
			};
		}
		memoryCache.put(key, bytes);
    }
}
