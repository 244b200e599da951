package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.settings.dialogs.ProgressDialogFragment;
import tv.fenlebex.settings.rows.ButtonRow;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Starts a DVB channel scan. The settings menu offers it only where DVB is supported.
 */
public class SettingScanContentView extends AbstractSettingsScrollableContentView {

    public SettingScanContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();

        result.add(new ButtonRow(MessageKey.BEETV_SETTINGS_SUBITEM_SCAN_CHANNELS, MessageKey.BEETV_SETTINGS_ITEM_SCAN_CHANNELS,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tuner is taken from playback for the scan. The progress dialog follows the
                // scan as a listener of the DVB manager and restarts playback when it closes.
                GenericDvbManager.getInstance().stop();
                ProgressDialogFragment.showDialog((FragmentActivity) v.getContext());
            }
        }));

        return result;
    }
}
