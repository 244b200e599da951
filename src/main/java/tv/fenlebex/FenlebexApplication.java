package tv.fenlebex;

import android.app.Application;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.media.api.model.DeviceType;
import tv.fenlebex.utils.DeviceHelper;

/**
 * Application class: knows the device type and records which screen the user sees.
 */
public class FenlebexApplication extends Application {

    private static final String TAG = FenlebexApplication.class.getSimpleName();

    /**
     * Null until the application is created.
     */
    private static Boolean tablet;

    @Override
    public void onCreate() {
        super.onCreate();
        // A smallest width of 600dp or more counts as a tablet.
        tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // Content and its media resources are asked for this kind of device.
        DeviceManager.getInstance().setCurrentMedia(DeviceHelper.isRestricted() ? DeviceType.STB : tablet ? DeviceType.TABLET : DeviceType.MOBILE_DEVICE);
    }

    public static Boolean isTablet() {
        return tablet;
    }

    /**
     * Records the screen the user now sees.
     */
    public void trackScreen(String screenName) {
        Logger.info(TAG, "Screen shown: " + screenName);
    }
}
