/*
 * Callback that reports a new integer index when it changes.
 */
package tv.fenlebex.settings.callbacks.value;

public interface IndexListener {
    void onIndexChanged(int index);
}
