/*
 * Static queries about the device and app state: tablet or phone, layout direction, and a
 * first-start flag kept in shared preferences. The device type and RTL answers come from state set
 * elsewhere and throw IllegalStateException until that state exists. isRestricted returns false
 * here, so both type checks go on to read the device type.
 */
package tv.fenlebex.utils;

import android.content.Context;

import tv.fenlebex.FenlebexApplication;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;

public class DeviceHelper {

    /**
     * If isRestricted returned true, both this and isPhoneDevice would return false; otherwise
     * exactly one of them is true.
     */
    public static boolean isTabletDevice() {
        if (isRestricted()) {
            return false;
        } else {
            return readDeviceType();
        }
    }

    public static boolean isPhoneDevice() {
        if (isRestricted()) {
            return false;
        } else {
            return !readDeviceType();
        }
    }

    /**
     * Throws until FenlebexApplication has decided the device type, so call this only after
     * application setup.
     */
    private static boolean readDeviceType() {
        Boolean isTablet = FenlebexApplication.isTablet();
        if (isTablet == null) {
            throw new IllegalStateException("Fenlebex Application not ready yet to determine device type!");
        } else {
            return isTablet.booleanValue();
        }
    }

    /**
     * Throws until AbstractFragmentActivity has stored whether the layout direction changed; after
     * that the stored value is returned as is.
     */
    public static boolean isRtl() {
        Boolean isRtlLocalization = AbstractFragmentActivity.isLayoutDirectionChanged();
        if (isRtlLocalization == null) {
            throw new IllegalStateException("AbstractFragmentActivity is not ready yet to determine RTL!");
        } else {
            return isRtlLocalization.booleanValue();
        }
    }

    /**
     * Reads the APPLICATION_FIRST_START key; the value for a key never written is decided by
     * SharedPreferenceStore, not here.
     */
    public static boolean isFirstStart(Context context) {
        return SharedPreferenceStore.create().getBoolean(
                PreferenceKey.APPLICATION_FIRST_START.toString(),
                context);
    }

    /**
     * Stores true under the same key that isFirstStart reads.
     */
    public static void markFirstStartDone(Context context) {
        SharedPreferenceStore.create().putBoolean(
                true,
                PreferenceKey.APPLICATION_FIRST_START.toString(),
                context);
    }

    public static boolean isRestricted() {
        return false;
    }

    public static boolean isLegacyMode() {
        return false;
    }
}
