/*
 * Fills the dropdown for a user's age rating. loadOptions runs an AsyncLibraryTask whose work half
 * fetches the user by the stored id. Its callback half either populates the spinner listener with
 * the labels "0" through "21", selecting the user's own rating, or resets the listener when the
 * user is null or the load fails. Both halves share only the captured context, listener and
 * userId.
 */
package tv.fenlebex.settings.options;

import android.content.Context;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.callbacks.value.SpinnerListener;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.utils.localization.MessageKey;

public class AgeRatingOptionSetting extends OptionSetting<String> {
    /**
     * Id of the user whose rating is loaded; fixed at construction and read each time loadOptions
     * runs.
     */
    private final long userId;

    public AgeRatingOptionSetting(long userId, ItemListener<String> setting) {
        super(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_USER_AGE_RATING, setting);
        this.userId = userId;
    }

    @Override
    public void loadOptions(final Context context, final SpinnerListener<String> optionListener) {
        // The first argument produces the value and the second receives it; execute() starts the
        // task, and the listener is only touched from inside the callback.
        new AsyncLibraryTask<User>(new AsyncWork<User>() {
            @Override
            public User run() throws Exception {
                return loadUser();
            }

            public User loadUser() throws Exception {
                return UserManager.getInstance().getUser(userId);
            }
        }, new ResponseCallback<User>() {
            @Override
            public void onSuccess(User user) {
                showAgeRating(user);
            }

            public void showAgeRating(User user) {
                if (user != null) {
                    // Age ratings 0 to 21; the user's rating doubles as the selected index
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i <= 21; i++) {
                        values.add(String.valueOf(i));
                    }
                    // Example: a rating of 12 selects index 12, whose label is "12".
                    int selectedIndex = user.getAgeRating();
                    SpinnerAdapter adapter = SettingDropdownItemLayout.createAdapter(context, values);
                    optionListener.populate(values, adapter, selectedIndex);
                } else {
                    // A null user and a failed load end the same way, so the listener has one
                    // reset path.
                    optionListener.onReset();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                optionListener.onReset();
            }
        }).execute();
    }
}
