/*
 * Row exposing a minimum, maximum and default integer, plus an IndexListener, through getters.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.settings.callbacks.value.IndexListener;

public class NumberSelectRow extends SettingsRow {
    private int minValue, maxValue, defaultValue;
    private IndexListener listener;

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public IndexListener getListener() {
        return listener;
    }

    /**
     * The cast to String is needed because a bare null would match both parent constructors; it
     * selects the label form, since the MessageKey form would call getKey() on null.
     */
    protected NumberSelectRow() {
        super((String) null, (RowType) null);
    }
}
