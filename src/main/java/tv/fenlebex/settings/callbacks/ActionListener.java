/*
 * Single callback with no arguments, invoked when an action occurs.
 */
package tv.fenlebex.settings.callbacks;

public interface ActionListener {
    void onAction();
}
