package tv.fenlebex.settings.views.content;

import android.content.Context;

import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Sets a new parental PIN. The menu asks for the current parental PIN before this screen opens.
 */
public class SettingChangeParentalPinContentView extends SettingChangePinContentView {

    public SettingChangeParentalPinContentView(Context context) {
        super(context);
    }

    @Override
    protected AuthType getPinType() {
        return AuthType.PARENTAL;
    }

    @Override
    protected MessageKey getLabelKey() {
        return MessageKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PARENTAL_PIN;
    }
}
