/*
 * Base for every dropdown settings row: it fixes the row type to DROPDOWN and keeps the
 * ItemListener that subclasses and callers read back through getSetting.
 */
package tv.fenlebex.settings.options;

import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.rows.RowType;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.utils.localization.MessageKey;

public abstract class BaseOptionSetting<T> extends SettingsRow {
    private ItemListener<T> setting;

    public BaseOptionSetting(MessageKey labelKey, ItemListener<T> setting) {
        super(labelKey, RowType.DROPDOWN);
        this.setting = setting;
    }

    public ItemListener<T> getSetting() {
        return setting;
    }
}
