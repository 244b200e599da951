/*
 * Callback with no arguments, signalling that a refresh is requested.
 */
package tv.fenlebex.settings.callbacks.value;

public interface RefreshListener {
    void onRefresh();
}
