/*
 * Process-wide DVB-T settings held in static fields and reached through getInstance, which creates
 * the object on its first call. The constructor fills two fixed SparseBooleanArray tables and
 * reads the start frequency and channel width from ConfigurationManager, and the getters return
 * those static values.
 */
package tv.fenlebex.library.managers.player.config;

import android.util.SparseBooleanArray;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;

public class DvbtConfig {

    private static final String TAG = "tv.fenlebex.library.managers.d.a.a.a";
    private static DvbtConfig instance;
    private static boolean enabled;
    private static Integer startFrequencyMhz;
    private static Integer reserved;
    private static Integer channelWidth;
    private static SparseBooleanArray channelFlags;
    private static SparseBooleanArray specialFrequencies;

    public static DvbtConfig getInstance() {
        if (instance == null) {
            instance = new DvbtConfig();
        }
        return instance;
    }

    /**
     * Every construction, a direct new included, rebuilds the static tables and rereads the
     * configuration, so it replaces the values the existing instance returns.
     */
    public DvbtConfig() {
        channelFlags = new SparseBooleanArray();
        channelFlags.append(0x10, false);
        channelFlags.append(0x20, false);
        channelFlags.append(0x40, true);
        channelFlags.append(0x80, false);
        channelFlags.append(0x100, false);

        specialFrequencies = new SparseBooleanArray();
        specialFrequencies.append(6875, true);
        specialFrequencies.append(6900, true);

        // When a key is missing, the IllegalArgumentException is only logged and the field keeps
        // its previous value, null on first construction, so callers of the getters must handle
        // null.
        try {
            startFrequencyMhz = ConfigurationManager.getInstance().get("local.DVBT_START_FREQUENCY_MHZ", Integer.class);
        }
        catch (IllegalArgumentException iae) {
            Logger.debug(TAG, "Missing DVBT_START_FREQUENCY_MHZ config");
        }

        try {
            channelWidth = ConfigurationManager.getInstance().get("local.DVBT_CHANNEL_WIDTH", Integer.class);
        }
        catch (IllegalArgumentException iae) {
            Logger.debug(TAG, "Missing DVBT_CHANNEL_WIDTH config");
        }
    }

    public Integer getStartFrequencyMhz() {
        return startFrequencyMhz;
    }

    public Integer getChannelWidth() {
        return channelWidth;
    }

    public void setEnabled(boolean enabled) {
        DvbtConfig.enabled = enabled;
    }
}
