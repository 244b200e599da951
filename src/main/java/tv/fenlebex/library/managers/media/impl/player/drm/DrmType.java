package tv.fenlebex.library.managers.media.impl.player.drm;

/**
 * DRM systems a grant can be requested for. The name is sent to the middleware as is.
 */
public enum DrmType {
    WIDEVINE,
    VMX_OTT,
    VMX_IPTV
}
