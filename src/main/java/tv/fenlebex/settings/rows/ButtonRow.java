/*
 * Settings row shown as a button. It stores a label, either localized from a key or taken as a
 * plain string, along with button text resolved from a key at construction and the click handler
 * to attach.
 */
package tv.fenlebex.settings.rows;

import android.view.View;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

public class ButtonRow extends SettingsRow {
    private String text;
    private View.OnClickListener clickListener;

    public ButtonRow(MessageKey labelKey, MessageKey textKey, View.OnClickListener _clickListener) {
        super(labelKey, RowType.BUTTON);
        // Text is looked up once here and has no setter, so a later language change is not
        // reflected in this row.
        this.text = LocalizationManager.getInstance().get(textKey, String.class);
        clickListener = _clickListener;
    }

    public ButtonRow(String label, MessageKey textKey, View.OnClickListener _clickListener) {
        super(label, RowType.BUTTON);
        this.text = LocalizationManager.getInstance().get(textKey, String.class);
        clickListener = _clickListener;
    }

    public String getText() {
        return text;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
