/*
 * PIN entry row with a PIN prompt and a confirmation prompt, both localized at construction, and a
 * TextEntryListener that receives the entered text.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.callbacks.value.TextEntryListener;
import tv.fenlebex.utils.localization.MessageKey;

public class PinEditTextRow extends SettingsRow {
    private String pinLabel;
    private String confirmLabel;
    private TextEntryListener pinListener;

    public PinEditTextRow(MessageKey labelKey, MessageKey confirmKey, TextEntryListener _pinListener) {
        super(labelKey, RowType.PIN_EDIT_TEXT);
        pinListener = _pinListener;
        // labelKey is resolved twice: through translate in SettingsRow for getLabel(), and here
        // through get(..., String.class) for getPinLabel().
        pinLabel = LocalizationManager.getInstance().get(labelKey, String.class);
        confirmLabel = LocalizationManager.getInstance().get(confirmKey, String.class);
    }

    public String getPinLabel() {
        return pinLabel;
    }

    public String getConfirmLabel() {
        return confirmLabel;
    }

    public TextEntryListener getPinListener() {
        return pinListener;
    }
}
