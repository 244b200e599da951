/*
 * Builds the current user's personal default rows: language, an optional wifi-only playout switch,
 * reminder time, and switches for next-program info, auto subtitle and auto audio. Each row's
 * listener edits the shared user field and calls saveUserSettings. getSettingItems reloads the
 * current user and resets defaultsSaved, so each build can register one pending remote update.
 * When no user is logged in, it returns an empty list.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.db.repository.DataRepository;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.model.LocaleInfo;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.callbacks.value.ToggleListener;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.settings.rows.SwitchRow;
import tv.fenlebex.settings.options.LanguageOptionSetting;
import tv.fenlebex.settings.options.StringListOptionSetting;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.LocalizationHelper;
import tv.fenlebex.utils.localization.MessageKey;

public class SettingUserDefaultsContentView extends AbstractSettingsScrollableContentView {

    /**
     * Replaced on each build; every listener and the pending runnable read this field rather than
     * a captured copy.
     */
    private User user;
    private boolean defaultsSaved = false;

    public SettingUserDefaultsContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsRow> getSettingItems() {
        // Reset before the login check, so every build starts with no pending update registered.
        defaultsSaved = false;

        final List<SettingsRow> result = new ArrayList<>();

        try {
            user = UserManager.getInstance().getCurrentUser();
        } catch (NoUserLoggedInException e) {
            // With no logged-in user the screen shows no rows.
            return result;
        }

        result.add(new LanguageOptionSetting(new ItemListener<LocaleInfo>() {
            @Override
            public void onItemChanged(int index, LocaleInfo localeInfo) {
                // The locale direction is applied, the locale is set on the user through setToken,
                // and LOCALIZATION_REFRESHED is dispatched before the save runs.
                LocalizationHelper.applyLocaleDirection(localeInfo.getIsoCode(), getContext(), true);

                user.setToken(localeInfo);

                // broadcast that the localization changed
                EventBus.getInstance().dispatch(EventType.LOCALIZATION_REFRESHED);

                saveUserSettings();
            }

            @Override
            public void onClear() {
                // do nothing
            }
        }));

        // Restricted devices get no wifi-only switch; the other rows do not depend on its presence
        // because each listener works on the user field.
        if (!DeviceHelper.isRestricted()) {
            result.add(new SwitchRow(MessageKey.BEETV_SETTINGS_ENABLE_VIDEO_PLAYOUT_ON_WIFI_ONLY,
                    user.isPending(), new ToggleListener() {
                @Override
                public void onToggled(boolean checked) {
                    user.setPending(checked);
                    saveUserSettings();
                }
            }));
        }

        List<String> reminderTimes = new ArrayList<>();
        final String s = LocalizationManager.getInstance().get(
                MessageKey.BEETV_TIME_MINUTES_SHORT, String.class);
        // Builds 16 entries, 0 to 15 inclusive, so an option's index equals its minutes; for
        // example, index 5 is stored as 5 through setAutoReminderTime.
        for (int i = 0; i <= 15; i++) {
            reminderTimes.add(String.format("%s %s", String.valueOf(i), s));
        }
        result.add(new StringListOptionSetting(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_REMINDER,
                user.getAutoReminderTime(), reminderTimes,
                new ItemListener<String>() {
            @Override
            public void onItemChanged(int index, String s) {
                user.setAutoReminderTime(index);
                saveUserSettings();
            }

            @Override
            public void onClear() {
                // do nothing
            }
        }));

        result.add(new SwitchRow(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_NEXT_PROGRAM_INFO,
                user.isActive(), new ToggleListener() {
            @Override
            public void onToggled(boolean checked) {
                user.setActive(checked);
                saveUserSettings();
            }
        }));
        result.add(new SwitchRow(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_AUTO_SUBTITLE,
                user.isAutoSub(), new ToggleListener() {
            @Override
            public void onToggled(boolean checked) {
                user.setAutoSub(checked);
                saveUserSettings();
            }
        }));

        result.add(new SwitchRow(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_AUTO_AUDIO,
                user.isAutoAudio(), new ToggleListener() {
            @Override
            public void onToggled(boolean checked) {
                user.setAutoAudio(checked);
                saveUserSettings();
            }
        }));

        return result;
    }

    /**
     * Every change runs the local save; only the first change per build registers the pending
     * update. The runnable reads user when it runs, so later edits still reach updateUser. Without
     * a host, neither save happens.
     */
    private void saveUserSettings() {
        SettingsContentLayout host = getHost();
        if (host != null) {
            new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    return persistUser();
                }

                public Boolean persistUser() {
                    DataRepository.getInstance().saveUser(user);
                    return true;
                }
            }).execute();

            if (!defaultsSaved) {
                host.getParentFragment().addPendingUpdate("USER_UPDATE_TYPE", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UserManager.getInstance().updateUser(user);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }

        // Set outside the host check, so a call made without a host also stops later calls in the
        // same build from registering the pending update.
        defaultsSaved = true;
    }
}
