package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Listener that should allow for notifying
 * views with player events and callbacks
 *
 */

public interface PlayerListener {
    void onStart();

    /**
     * Event that is triggered when a player action is performed
     *
     * @param mediaPlayer currently used player
     * @param action      action type that is performed
     * @param canFallback fallback information for the current stream
     */
    void onInfo(Object mediaPlayer, int action, int canFallback);

    /**
     * onStop and onFinish are separate callbacks, so a listener reacting to the end of playback
     * needs to handle both.
     */
    void onStop();

    void onPause();

    void onResume();

    void onFinish();
}
