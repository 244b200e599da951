/*
 * Generic spinner callback: either reset it, or fill it from a list, adapter and position.
 */
package tv.fenlebex.settings.callbacks.value;

import android.widget.SpinnerAdapter;

import java.util.List;

public interface SpinnerListener<T> {
    void onReset();

    void populate(List<T> list, SpinnerAdapter spinnerAdapter, int pos);
}
