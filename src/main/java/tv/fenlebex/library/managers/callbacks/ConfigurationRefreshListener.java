/*
 * Refresh callbacks: onFinished ends server refreshes, onSuccess follows parsed local JSON.
 */
package tv.fenlebex.library.managers.callbacks;

public interface ConfigurationRefreshListener {

    void onFinished();

    void onSuccess();
}
