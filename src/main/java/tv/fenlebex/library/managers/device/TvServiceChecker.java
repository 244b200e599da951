package tv.fenlebex.library.managers.device;

import android.content.pm.PackageManager;

import tv.fenlebex.library.managers.app.InitializationManager;

public class TvServiceChecker {

    /**
     * Returns true if com.amlogic.tvservice is present on the device
     * and false otherwise.
     * @return
     */
    public static boolean isTvServicePresent() {
        // InitializationManager must hold a context before the first call.
        PackageManager pm = InitializationManager.getInstance().getContext().getPackageManager();
        try {
            // Only the success of the lookup matters, and the returned package info is discarded.
            // NameNotFoundException is the only exception that maps to false.
            pm.getPackageInfo("com.amlogic.tvservice", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
