/*
 * Builds the settings menu from the current user's role, DVB support and configuration, and shows
 * the chosen subcategory in the content pane. Choosing a subcategory shows the progress overlay
 * and runs every pending update through runPendingActions. Only when that reports completion does
 * the content switch and the overlay hide. Pending updates live in a keyed map, so a later update
 * for a key replaces an earlier one that has not run yet. onPause flushes the same map without a
 * completion callback.
 */
package tv.fenlebex.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.MainActivity;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.UserRole;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.ActionListener;
import tv.fenlebex.settings.callbacks.SubcategorySelectionListener;
import tv.fenlebex.settings.menu.ChannelCategoriesMenuItem;
import tv.fenlebex.settings.menu.MenuEntry;
import tv.fenlebex.settings.menu.ProfilesMenuItem;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.menu.UserEntry;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.menu.SettingsMenuLinearLayout;
import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.mult.fasternet.mobile.R;

/**
 * Settings screen with a category menu and a content pane. Changes registered through
 * addPendingUpdate are applied before the content switches to another subcategory and when the
 * fragment pauses.
 */
public class SettingsFragment extends AbstractFragment implements KeyHandler {

    private SettingsMenuLinearLayout menuLayout;
    private SettingsContentLayout contentLayout;
    private FullScreenProgressOverlay overlay;
    /**
     * Set in onAttach, which throws unless the context is a MainActivity; its onFragmentResumed is
     * called each time this fragment resumes.
     */
    private MainActivity activity;

    /**
     * Keyed by the string given to addPendingUpdate. The UI thread adds entries here, while
     * background tasks run and remove them, hence the synchronized wrapper.
     */
    private Map<String, Runnable> pendingActions = Collections.synchronizedMap(new HashMap<String, Runnable>());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        menuLayout = (SettingsMenuLinearLayout)root.findViewById(R.id.settings_menu_layout);
        contentLayout = (SettingsContentLayout)root.findViewById(R.id.settings_content_layout);
        contentLayout.setParentFragment(this);
        overlay = (FullScreenProgressOverlay)root.findViewById(R.id.full_screen_progress_overlay);

        List<MenuEntry> menuItems = buildMenuItems();
        menuLayout.setCategories(menuItems);
        menuLayout.setOnSettingsMenuItemSelectedListener(new SubcategorySelectionListener() {
            @Override
            public void onSubcategorySelected(final SettingsMenuSubcategoryLayout layout) {
                // The new content is shown only after every pending action has finished, and the
                // overlay stays up in the meantime.
                overlay.showProgress();
                Logger.debug("SettingsFragment", "Settings item selected: " + layout.getSubcategoryModel().getKey());
                runPendingActions(new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        onPendingDone(data);
                    }

                    private void onPendingDone(Boolean data) {
                        contentLayout.showSettings(layout.getSubcategoryModel());
                        overlay.hide();
                    }
                });
            }
        });
        menuLayout.setOnSettingsMenuSelectPreviousListener(new ActionListener() {
            @Override
            public void onAction() {
                // Asks the content pane which screen came before the current one and tries to
                // select it in the menu.
                SettingsScreen type = contentLayout.getPreviousSettingsType();
                menuLayout.trySelectSubcategory(type);
            }
        });

        Bundle args = getArguments();
        // A true SELECT_DVB_SCAN_SETTING argument opens the scan screen. Otherwise, including when
        // there are no arguments, the menu starts on ABOUT_ME.
        if (args != null && args.getBoolean("SELECT_DVB_SCAN_SETTING", false)) {
            menuLayout.trySelectSubcategory(SettingsScreen.SCAN);
        } else {
            menuLayout.trySelectSubcategory(SettingsScreen.ABOUT_ME);
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending changes are flushed when leaving the screen; with a null callback nothing is
        // reported back.
        runPendingActions(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.onFragmentResumed();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any other host type is rejected here, with a message naming the context.
            this.activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    // Runs every pending action in the background and reports once all of them are done
    private synchronized void runPendingActions(final ResponseCallback<Boolean> cb) {
        // Keys are copied because tasks remove entries from the map. Each action runs as its
        // own task. synchronized covers only this scheduling; the background reads and the
        // completion callbacks run outside the lock.
        if (pendingActions.size() > 0) {
            List<String> keys = new ArrayList<>(pendingActions.keySet());
            // A one-element array, so the callbacks of every task started by this call can read
            // and set the same flag; each call gets its own array.
            final boolean[] reported = new boolean[1];
            for (final String key : keys) {
                AsyncLibraryTask<String> task = new AsyncLibraryTask<>(new AsyncWork<String>() {
                    @Override
                    public String run() throws Exception {
                        Runnable action;
                        // Per key, the loop reads the current action, locks on it, then checks
                        // that the map still holds that same object before running it. If the
                        // action was replaced between the read and the lock, the check fails and
                        // the loop retries with the new one. If the key was removed, the loop ends
                        // without running anything.
                        while ((action = pendingActions.get(key)) != null) {
                            synchronized (action) {
                                if (pendingActions.get(key) == action) {
                                    action.run();
                                    synchronized (pendingActions) {
                                        // The key is removed only if the action was not replaced
                                        // while it ran, so an update added during the run stays
                                        // pending for a later flush.
                                        if (pendingActions.get(key) == action) {
                                            pendingActions.remove(key);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // The key is returned whether or not an action ran.
                        return key;
                    }
                }, new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        onActionDone(data);
                    }

                    private void onActionDone(String key) {
                        // Only the first completion of this call that finds the map empty reports
                        // to cb, so cb fires at most once per call. An action added before then holds
                        // cb back until a later run removes it.
                        if (pendingActions.size() == 0 && !reported[0]) {
                            reported[0] = true;
                            if (cb != null) {
                                cb.onSuccess(true);
                            }
                        }
                    }
                });
                task.execute();
            }
        } else {
            // With nothing pending, cb is called straight away on the calling thread, without any
            // background task.
            if (cb != null) {
                cb.onSuccess(true);
            }
        }
    }

    /**
     * Menu order is personal, channel categories, security, profiles, devices, channel scan,
     * system. Profiles, scan and some security and system entries appear only under the conditions
     * checked below. When no one is logged in, user is null and every main-user-only entry is left
     * out.
     */
    private List<MenuEntry> buildMenuItems() {
        User user;

        try {
            user = UserManager.getInstance().getCurrentUser();
        } catch (NoUserLoggedInException e) {
            user = null;
            Logger.error("SettingsFragment", e.getMessage());
        }

        List<MenuEntry> items = new ArrayList<>();

        List<UserEntry> personalItems = new ArrayList<>();
        personalItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME, SettingsScreen.ABOUT_ME));
        personalItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS, SettingsScreen.DEFAULTS));

        items.add(new MenuEntry(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL, ThemeHelper.getDrawable(R.drawable.settings_personal_icon, false), personalItems));

        items.add(new ChannelCategoriesMenuItem(getActivity()));

        List<UserEntry> securityItems = new ArrayList<>();
        securityItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN, SettingsScreen.CHANGE_PIN, AuthType.SYSTEM));
        // Only a main user gets the parental PIN and autologin entries. For anyone else, or with
        // no user, the security list holds just change PIN and my auth PIN.
        if (user != null && user.getRole() == UserRole.MAIN_USER) {
            securityItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PARENTAL_PIN, SettingsScreen.CHANGE_PARENTAL_PIN, AuthType.PARENTAL));
            securityItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_AUTOLOGIN, SettingsScreen.AUTOLOGIN,
                    AuthType.SYSTEM));
        }
        securityItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_MY_AUTH_PIN, SettingsScreen.MY_AUTH_PIN, AuthType.SYSTEM));

        items.add(new MenuEntry(MessageKey.BEETV_SETTINGS_ITEM_SECURITY, ThemeHelper.getDrawable(R.drawable.settings_security_icon, false), securityItems));

        if (user != null && user.getRole() == UserRole.MAIN_USER) {
            items.add(new ProfilesMenuItem(getActivity()));
        }

        List<UserEntry> deviceItems = new ArrayList<>();
        deviceItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_DEVICES_MANAGE, SettingsScreen.MANAGE_DEVICES));

        items.add(new MenuEntry(MessageKey.BEETV_SETTINGS_ITEM_DEVICES, ThemeHelper.getDrawable(R.drawable.settings_devices_icon, false), deviceItems));

        if (GenericDvbManager.isSupported()) {
            List<UserEntry> scanItems = new ArrayList<>();
            scanItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_SUBITEM_SCAN_CHANNELS, SettingsScreen.SCAN));

            items.add(new MenuEntry(MessageKey.BEETV_SETTINGS_ITEM_SCAN_CHANNELS, ThemeHelper.getDrawable(R.drawable.settings_channels_icon, false), scanItems));
        }

        List<UserEntry> systemItems = new ArrayList<>();
        systemItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO, SettingsScreen.INFO));
        // The privacy policy entry appears only when the configured URL string is non-empty.
        if (!ConfigurationManager.getInstance().get("local.PRIVACY_POLICY_URL", String.class).isEmpty()) {
            systemItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_PRIVACY_POLICY, SettingsScreen.PRIVACY_POLICY));
        }
        // Restart is offered only when DeviceHelper reports the device as restricted.
        if (DeviceHelper.isRestricted()) {
            systemItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART, SettingsScreen.RESTART));
        }
        items.add(new MenuEntry(MessageKey.BEETV_SETTINGS_ITEM_SYSTEM, ThemeHelper.getDrawable(R.drawable.settings_system_icon, false), systemItems));

        return items;
    }

    public void addPendingUpdate(String key, Runnable action) {
        // A later call with the same key replaces an action that has not run yet, so only the
        // newest action per key is applied.
        pendingActions.put(key, action);
    }

    public void showProgress() {
        overlay.showProgress();
    }

    public void showProgressMessage(MessageKey key) {
        overlay.showMessage(key);
    }

    public void hideProgress() {
        overlay.hide();
    }

    public void selectSettingsType(SettingsScreen type, Integer selectedProfileId) {
        // Forwards the screen type and the optional profile id to the menu for selection.
        menuLayout.selectSubcategory(type, selectedProfileId);
    }

    /**
     * Moves focus from the content pane back to the menu.
     */
    public void goBack() {
        menuLayout.requestFocus();
    }

    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        return false;
    }
}
