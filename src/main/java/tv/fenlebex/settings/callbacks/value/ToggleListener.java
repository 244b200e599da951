/*
 * Callback that reports the new checked state of a toggle control.
 */
package tv.fenlebex.settings.callbacks.value;

public interface ToggleListener {
    void onToggled(boolean checked);
}
