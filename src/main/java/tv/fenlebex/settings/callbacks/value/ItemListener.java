/*
 * Generic callback that reports a changed item with its position, or a clear.
 */
package tv.fenlebex.settings.callbacks.value;

public interface ItemListener<T> {
    void onItemChanged(int position, T item);

    void onClear();
}
