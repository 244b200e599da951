package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.Avatar;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.TextInputListener;
import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.options.UserAvatarOptionSetting;
import tv.fenlebex.settings.rows.EditTextRow;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Name and avatar of the logged-in user. A submitted name or a chosen avatar is sent to the
 * middleware and stored on the device at once.
 */
public class SettingAboutMeContentView extends AbstractSettingsScrollableContentView {

    private User user;

    public SettingAboutMeContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();

        try {
            user = UserManager.getInstance().getCurrentUser();
        } catch (NoUserLoggedInException e) {
            // With no logged-in user the screen shows no rows.
            return result;
        }

        result.add(new EditTextRow(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, user.getName(),
                MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, new TextInputListener() {
            @Override
            public void validateText(String text, EditText field) {
                // Only a changed, non-empty name is saved.
                if (!text.trim().isEmpty() && !text.equals(user.getName())) {
                    user.setName(text);
                    saveUser();
                }
            }

            @Override
            public void applyText(String text, EditText field) {
                // saved on submit only
            }
        }));

        result.add(new UserAvatarOptionSetting(user.getAvatarId(), new ItemListener<Avatar>() {
            @Override
            public void onItemChanged(int position, Avatar avatar) {
                user.setAvatar(avatar);
                saveUser();
            }

            @Override
            public void onClear() {
                // do nothing
            }
        }));

        return result;
    }

    /**
     * Sends the user to the middleware, then stores it locally and tells the app that the current
     * user changed, so the menu shows the new name and avatar.
     */
    private void saveUser() {
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                UserManager.getInstance().updateUser(user);
                UserManager.getInstance().saveUser(user);
                return true;
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean saved) {
                EventBus.getInstance().dispatch(EventType.CURRENT_USER_UPDATED);
                notifySaved();
            }

            @Override
            public void onFailure(Throwable e) {
                notifySaveFailed();
            }
        }).execute();
    }
}
