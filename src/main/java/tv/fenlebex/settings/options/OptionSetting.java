/*
 * Dropdown row whose options are fetched on demand: a caller invokes loadOptions with a context
 * and a SpinnerListener, and the subclass then fills or resets that listener.
 */
package tv.fenlebex.settings.options;

import android.content.Context;

import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.callbacks.value.SpinnerListener;
import tv.fenlebex.utils.localization.MessageKey;

public abstract class OptionSetting<T> extends BaseOptionSetting<T> {
    public OptionSetting(MessageKey labelKey, ItemListener<T> setting) {
        super(labelKey, setting);
    }

    public abstract void loadOptions(Context context, SpinnerListener<T> optionListener);
}
