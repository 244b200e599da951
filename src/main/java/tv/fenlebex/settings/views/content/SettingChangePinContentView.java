/*
 * Builds one PIN entry row for setting a new PIN. When a PIN is entered, UserManager.changePin
 * sends it to the middleware in a background task, and for the system type also stores it on the
 * device. The outcome goes to notifySaved or notifySaveFailed. Subclasses change only the PIN type
 * and the row label, through getPinType and getLabelKey.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.value.TextEntryListener;
import tv.fenlebex.settings.rows.PinEditTextRow;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Sets a new system (login) PIN. The menu asks for the current PIN before this screen opens.
 */
public class SettingChangePinContentView extends AbstractSettingsAutoFocusScrollableContentView {

    public SettingChangePinContentView(Context context) {
        super(context);
    }

    /**
     * Called from the constructor through getSettingItems, so overrides must return constants.
     */
    protected AuthType getPinType() {
        return AuthType.SYSTEM;
    }

    protected MessageKey getLabelKey() {
        return MessageKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN;
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        final List<SettingsRow> result = new ArrayList<>();
        // The type is read once, when the rows are built, and the listener captures it, so every
        // submit on this screen sends the same type.
        final AuthType pinType = getPinType();

        // The row label comes from getLabelKey, so the parental subclass reuses this row with its
        // own text.
        result.add(new PinEditTextRow(getLabelKey(), MessageKey.BEETV_VERIFY, new TextEntryListener() {
            @Override
            public void onTextEntered(final String pin, EditText editText) {
                // changePin makes a PUT request and, for the system PIN, writes to the database,
                // so it must run off the main thread.
                new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        UserManager.getInstance().changePin(pin, pinType);
                        return true;
                    }
                }, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean changed) {
                        // The success notice appears only after changePin returned without
                        // throwing.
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
