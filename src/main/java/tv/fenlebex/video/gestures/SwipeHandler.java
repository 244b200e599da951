package tv.fenlebex.video.gestures;

/**
 * Receives the touch points of the live info overlay.
 */
public interface SwipeHandler {

    /**
     * x and y are screen coordinates. Returns true when the point was consumed.
     */
    boolean handleTap(float x, float y);
}
