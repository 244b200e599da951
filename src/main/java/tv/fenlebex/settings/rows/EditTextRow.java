/*
 * Editable text row that holds the current value, a localized string derived from a second key,
 * and the TextInputListener used to validate and apply edits.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.callbacks.TextInputListener;
import tv.fenlebex.utils.localization.MessageKey;

public class EditTextRow extends SettingsRow {
    private TextInputListener textListener;
    private String value;
    private String valueKey;

    public EditTextRow(MessageKey _labelKey, String _value, MessageKey _valueKey, TextInputListener _textListener) {
        super(_labelKey, RowType.EDIT_TEXT);
        textListener = _textListener;
        value = _value;
        // valueKey stores the localized string looked up for _valueKey, not the MessageKey itself.
        valueKey = LocalizationManager.getInstance().get(_valueKey, String.class);
    }

    public String getValue() {
        return value;
    }

    public String getValueKey() {
        return valueKey;
    }

    public TextInputListener getTextListener() {
        return textListener;
    }
}
