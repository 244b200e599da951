/*
 * List dropdown of plain strings where each option is its own label, so getLabels returns the same
 * list that getOptions holds.
 */
package tv.fenlebex.settings.options;

import java.util.List;

import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.utils.localization.MessageKey;

public class StringListOptionSetting extends ListOptionSetting<String> {
    public StringListOptionSetting(MessageKey labelKey, int index, List<String> options, ItemListener<String> setting) {
        super(labelKey, index, options, setting);
    }

    @Override
    public List<String> getLabels() {
        return getOptions();
    }
}
