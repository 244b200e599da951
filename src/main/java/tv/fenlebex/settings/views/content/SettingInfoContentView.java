/*
 * Builds three read-only text rows for the app version, the device name and the device id. Each
 * row gets an AsyncWork that supplies its value, so the rows are listed at once and their values
 * are read in the background.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.settings.rows.TextRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * System information: the application version and this device's name and id. The values are read
 * in the background.
 */
public class SettingInfoContentView extends AbstractSettingsScrollableContentView {

    public SettingInfoContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();
        // The context is captured as a final local so the anonymous works can use it.
        final Context context = getContext();

        result.add(new TextRow(MessageKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_VERSION, new AsyncWork<String>() {
            @Override
            public String run() throws Exception {
                // Flag 0 asks for no extra package details, since only versionName is used.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        }));
        result.add(new TextRow(MessageKey.BEETV_SETTINGS_ITEM_DEVICES_THIS_DEVICE, new AsyncWork<String>() {
            @Override
            public String run() throws Exception {
                return DeviceManager.getInstance().getNiceName();
            }
        }));
        result.add(new TextRow(MessageKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_DEVICE_ID, new AsyncWork<String>() {
            @Override
            public String run() throws Exception {
                // The device id shown is the model name, the same value authenticateDevice uses as
                // the OAuth consumer key.
                return DeviceManager.getInstance().getModelName();
            }
        }));

        return result;
    }
}
