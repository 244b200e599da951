/*
 * One radio option row: a localized label, localized texts for the selected key and the option
 * key, the option's index, and a NumberListener to notify.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.callbacks.value.NumberListener;
import tv.fenlebex.utils.localization.MessageKey;

public class RadioRow extends SettingsRow {
    private String selectedKey;
    private String optionKey;
    private int index;
    private NumberListener listener;

    public RadioRow(MessageKey labelKey, MessageKey _selectedKey, MessageKey _optionKey, int _index, NumberListener _listener) {
        super(labelKey, RowType.RADIO);
        // Both keys are dereferenced here, so a null _selectedKey or _optionKey throws
        // NullPointerException during construction.
        selectedKey = LocalizationManager.getInstance().translate(_selectedKey.getKey());
        optionKey = LocalizationManager.getInstance().translate(_optionKey.getKey());
        // Stored exactly as given; no range check is made.
        index = _index;
        listener = _listener;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public String getOptionKey() {
        return optionKey;
    }

    public NumberListener getListener() {
        return listener;
    }

    public int getIndex() {
        return index;
    }
}
