package tv.fenlebex.library.managers.media.impl.player.drm.exceptions;

/**
 * Thrown when a player cannot set up DRM for the streams it plays
 */
public class DRMException extends Exception {

    public DRMException(String message) {
        super(message);
    }
}
