/*
 * Builds a settings screen with a name input and two read-only PIN rows. Validating the name
 * creates the user on a background task, then writes the returned auth and system PINs into the
 * rows, refreshes them and reloads the user settings screen. getSettingItems must run before
 * createUser, because the success path writes to the PIN rows it creates.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.TextInputListener;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.rows.EditTextRow;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.settings.rows.TextRow;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.settingitem.SettingTextItemLayout;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Settings content for creating a new user and showing its PINs.
 *
 */
public class SettingCreateUserContentView extends AbstractSettingsScrollableContentView {

    /**
     * Kept as fields so the creation callback can set their labels after the row list is built.
     */
    private TextRow authPinItem, systemPinItem;

    public SettingCreateUserContentView(final Context context) {
        super(context);

    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();

        final EditTextRow nameItem = new EditTextRow(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, "", MessageKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_MESSAGE,
                new TextInputListener() {
                    @Override
                    public void applyText(String text, EditText editText) {

                    }

                    @Override
                    public void validateText(String text, EditText editText) {

                        // Only validation creates a user; applyText does nothing.
                        createUser(text, editText);
                    }
                });
        result.add(nameItem);

        authPinItem = new TextRow(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_AUTH_PIN_TEXT,
                "");

        systemPinItem = new TextRow(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_SYSTEM_PIN_TEXT,
                "");

        // The order matters, because the callback looks these rows up at indexes 1 and 2, right
        // after the name row at 0.
        result.add(authPinItem);
        result.add(systemPinItem);

        return result;
    }

    private void createUser(String name, final EditText editText) {
        notifyHostBack();

        new AsyncLibraryTask<>(new AsyncWork<Pair<User, String>>() {

            @Override
            public Pair<User, String> run() throws Exception {

                // createUser returns the new user paired with a system PIN string.
                return UserManager.getInstance().createUser(name);
            }
        }, new ResponseCallback<Pair<User, String>>() {

            @Override
            public void onSuccess(Pair<User, String> result) {
                User user = result.first;
                String systemPin = result.second;

                // The input is emptied, and its hint shows the created name.
                editText.setText("");
                editText.setHint(user.getName());

                authPinItem.setLabel(user.getAuthPin());
                systemPinItem.setLabel(systemPin);

                View authRow = getItemAt(1);
                View systemRow = getItemAt(2);

                // A row is refreshed only if its view exists, and the cast requires it to be a
                // SettingTextItemLayout.
                if (authRow != null) {
                    ((SettingTextItemLayout) authRow).refresh();
                }
                if (systemRow != null) {
                    ((SettingTextItemLayout) systemRow).refresh();
                }

                // reload the user settings menu
                SettingsContentLayout parentLayout = getHost();
                // Without a host the menu is not reloaded, but the success message is still shown.
                if (parentLayout == null) {
                    Logger.error("SettingCreateUserContentView", "Parent layout is null, failed to reload menu subcategory layout");
                }
                else {
                    parentLayout.getParentFragment().selectSettingsType(SettingsScreen.USER, null);
                }
                showCreateResult(true);
            }

            @Override
            public void onFailure(Throwable error) {
                // Any failure of the task shows the error message, and the PIN rows keep their
                // previous text.
                showCreateResult(false);
            }
        }).execute();
    }

    private void showCreateResult(boolean success) {

        if (success) {
            notifyHost(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_SUCCESS);
        }
        else {
            showErrorMessage(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_ERROR);
        }
    }
}
