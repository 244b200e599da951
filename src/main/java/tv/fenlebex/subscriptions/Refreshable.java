/*
 * Contract for a screen that can reload its content on request.
 */
package tv.fenlebex.subscriptions;

public interface Refreshable {
    void refresh();
}
