/*
 * Callback that reports a changed integer value to its receiver.
 */
package tv.fenlebex.settings.callbacks.value;

public interface NumberListener {
    void onNumberChanged(int number);
}
