/*
 * Toggle row holding a localized label, its initial on/off state and the ToggleListener to notify
 * of changes.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.settings.callbacks.value.ToggleListener;
import tv.fenlebex.utils.localization.MessageKey;

public class SwitchRow extends SettingsRow {
    private ToggleListener listener;
    /**
     * Set once in the constructor; no setter updates it afterwards.
     */
    private boolean enabled;

    public SwitchRow(MessageKey labelKey, boolean _enabled, ToggleListener _listener) {
        super(labelKey, RowType.SWITCH);
        enabled = _enabled;
        listener = _listener;
    }

    public ToggleListener getListener() {
        return listener;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
