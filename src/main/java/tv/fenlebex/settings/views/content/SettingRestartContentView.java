/*
 * Offers one button row that, when pressed, logs the restart and asks the system PowerManager to
 * reboot the device.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.settings.rows.ButtonRow;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Restarts the device. The settings menu offers it on restricted devices (set-top boxes) only.
 */
public class SettingRestartContentView extends AbstractSettingsScrollableContentView {

    public SettingRestartContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();

        // Pressing the row's OK reboots the device at once, with no confirmation step. Rebooting
        // needs the REBOOT permission, which Android grants only to system-level apps.
        result.add(new ButtonRow(MessageKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART, MessageKey.BEETV_OK,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before the call because the process ends if the reboot goes through.
                Logger.info("SettingRestartContentView", "Restarting the device");
                ((PowerManager) v.getContext().getSystemService(Context.POWER_SERVICE)).reboot(null);
            }
        }));

        return result;
    }
}
