package tv.fenlebex.library.managers.media.impl.player.drm.util;

import tv.fenlebex.library.managers.media.impl.player.drm.DrmType;

/**
 * Builds DRM client ids, which start with the DRM type they are used for
 */
public class DrmUidHelper {

    /**
     * For example "WIDEVINE-" for Widevine.
     */
    public static String getUidPrefix(DrmType drmType) {
        return drmType.name() + "-";
    }
}
