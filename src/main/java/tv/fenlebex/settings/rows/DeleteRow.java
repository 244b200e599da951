/*
 * Settings row of the DELETE type, carrying a localized label and a RefreshListener for the caller
 * to use.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.settings.callbacks.value.RefreshListener;
import tv.fenlebex.utils.localization.MessageKey;

public class DeleteRow extends SettingsRow {
    private RefreshListener refreshListener;

    public DeleteRow(MessageKey labelKey, RefreshListener _refreshListener) {
        super(labelKey, RowType.DELETE);
        refreshListener = _refreshListener;
    }

    public RefreshListener getRefreshListener() {
        return refreshListener;
    }
}
