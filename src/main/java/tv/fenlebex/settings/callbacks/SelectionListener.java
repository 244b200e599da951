/*
 * Callback that reports a selected position, either alone or paired with an id.
 */
package tv.fenlebex.settings.callbacks;

public interface SelectionListener {
    void onSelectedWithId(int position, long id);
    void onSelected(int position);
}
