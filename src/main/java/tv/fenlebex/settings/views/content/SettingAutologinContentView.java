/*
 * Builds the autologin screen as a single switch row showing the logged-in profile's current flag.
 * Toggling it changes the flag on that profile and saves it in the background through
 * UserManager.saveUser, with no middleware call. The result is then reported to the base view
 * through notifySaved or notifySaveFailed.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.value.ToggleListener;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.settings.rows.SwitchRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Switch for logging the main user in on this device without asking for the PIN. The flag belongs
 * to this device, so it is stored on the device only.
 */
public class SettingAutologinContentView extends AbstractSettingsAutoFocusScrollableContentView {

    /**
     * This is the same object UserManager holds as the logged-in profile, because getCurrentUser
     * returns its own field, so changes made here show up there at once.
     */
    private User user;

    public SettingAutologinContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();

        try {
            user = UserManager.getInstance().getCurrentUser();
        } catch (NoUserLoggedInException e) {
            // The list is empty and no switch is shown when getCurrentUser throws, including on
            // the main thread before the profile was first read from the database.
            return result;
        }

        result.add(new SwitchRow(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_AUTOLOGIN, user.isAutoLogin(),
                new ToggleListener() {
            @Override
            public void onToggled(boolean checked) {
                // The flag is set in memory before the save starts, so the logged-in profile
                // carries the new value while the task runs.
                user.setAutoLogin(checked);
                // saveUser writes through DataRepository, which is Room, so the write runs in a
                // background task.
                new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        UserManager.getInstance().saveUser(user);
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean saved) {
                        notifySaved();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        notifySaveFailed();
                    }
                }).execute();
            }
        }));

        return result;
    }
}
