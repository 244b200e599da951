/*
 * Builds a settings screen with one text row holding the logged-in user's authorization PIN, read
 * from the user manager when the rows are requested. With no user logged in, the caught exception
 * leaves the list empty.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.settings.rows.TextRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Shows the authorization PIN of the logged-in user, with which further devices are authorized.
 */
public class SettingMyAuthPinContentView extends AbstractSettingsAutoFocusScrollableContentView {

    public SettingMyAuthPinContentView(Context context) {
        super(context);
    }

    /**
     * The PIN is read anew on each call, not at construction, so the row shows the user current
     * when the list is built.
     */
    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();

        try {
            result.add(new TextRow(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_MY_AUTH_PIN,
                    UserManager.getInstance().getCurrentUser().getAuthPin()));
        } catch (NoUserLoggedInException e) {
        }

        return result;
    }
}
