/*
 * Dropdown row whose options are handed in up front rather than loaded: the constructor stores the
 * list and the starting index, and each subclass supplies the shown text through getLabels.
 */
package tv.fenlebex.settings.options;

import java.util.List;

import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.utils.localization.MessageKey;

public abstract class ListOptionSetting<T> extends BaseOptionSetting<T> {
    private List<T> options;
    /**
     * Index into options chosen at construction; nothing in this class changes it afterwards.
     */
    private int selectedIndex;

    public ListOptionSetting(MessageKey labelKey, int index, List<T> options, ItemListener<T> setting) {
        super(labelKey, setting);
        this.options = options;
        this.selectedIndex = index;
    }

    public List<T> getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public abstract List<String> getLabels();
}
