/*
 * Maps Build.MODEL to a display name from the android_models.properties asset. It first tries the
 * exact model, then the model with spaces turned into underscores.
 */
package tv.fenlebex.library.managers.device.info;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;

public class DeviceNiceNameProvider {

    public static String getNiceName() {
        Properties props = new Properties();
        String defaultDeviceModel = Build.MODEL;
        String tempModel = defaultDeviceModel;

        try (InputStream in =
                     InitializationManager.getInstance().getContext().getResources().getAssets()
                             .open("android_models.properties")) {
            props.load(in);
            // String.valueOf turns a missing key into the text null, which the check below treats
            // as absent; a stored value spelled null in any letter case is treated the same way.
            tempModel = String.valueOf(props.get(defaultDeviceModel));
            if (tempModel.equalsIgnoreCase("null")) {
                // retry the lookup with spaces replaced by underscores
                defaultDeviceModel = defaultDeviceModel.replaceAll(" ", "_");
                tempModel = String.valueOf(props.get(defaultDeviceModel));
                if (tempModel.equalsIgnoreCase("null")) {
                    // Falls back to the underscored model, so a model named A B comes back as A_B.
                    tempModel = defaultDeviceModel;
                }
            }
        } catch (IOException e) {
            // If the asset cannot be opened or loaded, the result stays the unmodified
            // Build.MODEL.
            Logger.error("DeviceNiceNameProvider", e);
        }
        return tempModel;
    }
}
