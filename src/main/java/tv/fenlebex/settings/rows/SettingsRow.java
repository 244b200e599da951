/*
 * Base for settings rows: holds a display label and a RowType saying which kind of row it is.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

public abstract class SettingsRow {
    private String label;
    private RowType type;

    public SettingsRow(MessageKey _key, RowType _type) {
        // The key is translated once here; a null key throws NullPointerException on getKey().
        label = LocalizationManager.getInstance().translate(_key.getKey());
        type = _type;
    }

    public SettingsRow(String _label, RowType _type) {
        label = _label;
        type = _type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RowType getType() {
        return type;
    }
}
