/*
 * Shows the profile editing screen for one user as a ListView: an optional delete row, an
 * age-rating dropdown and a non-selectable header, then one checkbox row per channel of the ALL
 * category. The constructor starts an async load that fills channels and two copies of the user's
 * hidden channel IDs, and builds the list only when that load succeeds. Checkbox toggles change
 * selectedHiddenChannels in memory and register one pending update per list build. That update
 * writes the set when it runs, and only if the set differs from the loaded copy. Deleting the user
 * and changing the age rating each run their own async task and report the outcome through the
 * host.
 */
package tv.fenlebex.settings.views.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.db.repository.DataRepository;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.UserRole;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.callbacks.value.RefreshListener;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.rows.DeleteRow;
import tv.fenlebex.settings.options.AgeRatingOptionSetting;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.dialog.ConfirmDialog;
import tv.fenlebex.settings.views.settingitem.SettingDeleteItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

@SuppressLint("ViewConstructor")
public class SettingUpdateUserContentView extends AbstractSettingsContentView {

    /**
     * Fixed for the life of the view; every load, save and delete call targets this user.
     */
    private final long userId;

    /**
     * Stays null when no ALL category is found, and the adapter then reports zero rows, header
     * rows included.
     */
    private List<Channel> channels;
    /**
     * Live set of channel IDs checked as hidden; the checkbox listener changes it, and the pending
     * update reads it when that update runs, not when it is registered.
     */
    private Set<String> selectedHiddenChannels;
    /**
     * Snapshot taken at load time and never changed afterwards, so an edit that returns to the
     * original selection writes nothing.
     */
    private Set<String> initialHiddenChannels;
    /**
     * Limits registration to one pending update per list build; onLoaded resets it to false.
     */
    private boolean hiddenChannelsSaved = false;

    private String logTag = getClass().getSimpleName();

    public SettingUpdateUserContentView(Context context, long userId) {
        super(context);
        this.userId = userId;
        // Loading starts here, so the view shows only progress until the async load succeeds and
        // adds the list.
        loadChannelList();
    }

    private void deleteUser() {
        // The host is told to go back before the delete task starts, so navigation does not wait
        // for the call; the outcome arrives later through showDeleteResult.
        notifyHostBack();
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception  {
                return performDelete();
            }

            public Boolean performDelete() throws Exception {
                UserManager.getInstance().deleteUser(userId);
                return true;
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean response) {
                onDeleted(response);
            }

            public void onDeleted(final Boolean deleted) {
                // The Boolean is not read here; performDelete either returns true or throws, so
                // reaching onSuccess already means the delete went through.
                showDeleteResult(true);
                // Without a host the success message is still shown, but no screen change follows.
                if (getHost() == null) {
                    Logger.error(logTag, "safeGetParentLayout returned null");
                } else {
                    getHost().getParentFragment().selectSettingsType(SettingsScreen.USER, 1);
                }
            }

            @Override
            public void onFailure(final Throwable e) {
                showDeleteResult(false);
            }
        }).execute();
    }

    private void showDeleteResult(boolean isDeleted) {
        if (isDeleted) {
            notifyHost(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE_SUCCESS);
        } else {
            showErrorMessage(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE_ERROR);
        }
    }

    private void loadChannelList() {
        showProgress();
        new AsyncLibraryTask<User>(new AsyncWork<User>() {
            @Override
            public User run() throws Exception {
                return loadData();
            }

            public User loadData() throws Exception {
                // Picks the category whose type is ALL; the null check below covers the case where
                // no category matches, leaving channels null.
                ChannelCategory channelList = CollectionUtils.find(
                        ContentManager.getInstance().getCategories(null, true),
                        new Predicate<ChannelCategory>() {
                            @Override
                            public boolean test(ChannelCategory item) {
                                return item.getType() == ChannelListType.ALL;
                            }
                        });

                if (channelList != null) {
                    channels = ContentManager.getInstance().getChannels(channelList.getId(), true);
                }

                // The same list is copied into two separate sets so that later edits to the
                // selected set leave the initial snapshot untouched.
                List<String> hiddenChannels = UserManager.getInstance().getHiddenChannels(userId);

                // create a set from the hidden channels list
                selectedHiddenChannels = new HashSet<>(hiddenChannels);

                // this set contains the originally hidden channels (to compare with the new ones)
                initialHiddenChannels = new HashSet<>(hiddenChannels);

                // load user data
                return UserManager.getInstance().getUser(userId);
            }
        }, new ResponseCallback<User>() {
            @Override
            public void onSuccess(final User response) {
                onLoaded(response);
            }

            public void onLoaded(final User user) {
                final ListView listView = new ListView(getContext());
                listView.setDividerHeight(0);
                listView.setDivider(null);

                // A main user gets no delete row, and the adapter and the key handler below both
                // shift positions by one to allow for it.
                boolean isMainUser = user.getRole() == UserRole.MAIN_USER;
                listView.setAdapter(new ChannelAdapter(getContext(), isMainUser));
                final boolean mainUser = isMainUser;
                listView.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down is handled, so the matching key-up falls through and one
                        // press clicks a row only once.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        keyCode = ((RemoteKeyHandler) null).handleKey(keyCode);
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            int position = listView.getSelectedItemPosition();
                            // the main user has no delete row, so all rows shift by one
                            if (mainUser) {
                                position++;
                            }

                            // Worked case: a main user with the dropdown selected is at list
                            // position 0, which becomes 1 and takes the dropdown branch; a
                            // non-main user reaches the same branch at position 1.
                            if (position == 0) {
                                // The delete and dropdown rows are made unfocusable, so ENTER is
                                // forwarded by clicking their action view directly.
                                SettingDeleteItemLayout item = (SettingDeleteItemLayout) listView.getSelectedView();
                                item.getActionView().performClick();
                                return true;
                            }
                            else if (position == 1) {
                                SettingDropdownItemLayout item = (SettingDropdownItemLayout) listView.getSelectedView();
                                item.getActionView().performClick();
                                return true;
                            }
                            else if (position == 2) {
                                // The header row consumes ENTER and does nothing.
                                return true;
                            }

                            // Channel rows are the ones carrying a ViewHolder tag; clicking the
                            // checkbox toggles it, which fires checkedListener.
                            Object tag = listView.getSelectedView().getTag();
                            if (tag != null && tag instanceof ChannelAdapter.ViewHolder) {
                                ChannelAdapter.ViewHolder holder = (ChannelAdapter.ViewHolder) tag;
                                holder.checkBox.performClick();
                                return true;
                            }
                        }
                        return false;
                    }
                });
                addView(listView);
                // Reset for each new list so the next real toggle can register the pending update
                // again.
                hiddenChannelsSaved = false;
                hideProgress();
            }

            @Override
            public void onFailure(final Throwable e) {
                // On failure the progress is hidden but no list is added, so the view stays empty.
                hideProgress();
            }
        }).execute();
    }

    /**
     * Updates the user through UserManager first and then saves the local copy; if updateUser
     * throws, the local save is skipped and failure is reported.
     */
    private void saveUser(final User user) {
        notifyHostBack();
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception  {
                return persistUser();
            }

            public Boolean persistUser() throws Exception {
                UserManager.getInstance().updateUser(user);
                DataRepository.getInstance().saveUser(user);
                return true;
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean response) {
                onSaved(response);
            }

            public void onSaved(final Boolean saved) {
                showSaveResult(true);
            }

            @Override
            public void onFailure(final Throwable e) {
                showSaveResult(false);
            }
        }).execute();
    }

    private void showSaveResult(boolean isSaved) {
        if (isSaved) {
            notifySaved();
        }
        else {
            notifySaveFailed();
        }
    }

    /**
     * Registers a runnable under a fixed key for the parent fragment to run later. The flag is set
     * even when there is no host, so later toggles in the same build register nothing until the
     * list is loaded again.
     */
    private void saveHiddenChannels() {
        if (hiddenChannelsSaved) {
            return;
        }

        SettingsContentLayout host = getHost();
        if (host != null) {
            host.getParentFragment().addPendingUpdate("UPDATE_HIDDEN_CHANNELS_TYPE", new Runnable() {
                @Override
                public void run() {
                    // Worked case: initial {a}, then b is checked and unchecked, leaving {a}; the
                    // sets are equal and no write happens.
                    if (!initialHiddenChannels.equals(selectedHiddenChannels)) {
                        try {
                            List<String> hiddenChannels = new ArrayList<>(selectedHiddenChannels);
                            UserManager.getInstance().setHiddenChannels(userId, hiddenChannels);
                        } catch (Exception e) {
                            // Runnable.run cannot throw checked exceptions, so any failure from
                            // setHiddenChannels is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }

        hiddenChannelsSaved = true;
    }

    /**
     * Rows are ordered as delete (non-main users only), age-rating dropdown, header, then the
     * channels in list order.
     */
    private class ChannelAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final boolean mainUser;

        private ChannelAdapter(final Context context, final boolean mainUser) {
            inflater = LayoutInflater.from(context);
            this.mainUser = mainUser;
        }

        @Override
        public int getCount() {
            // Example with 10 channels: a main user gets 12 rows and any other user gets 13; with
            // channels null the list is empty.
            return (channels != null) ? channels.size() + (mainUser ? 2 : 3) : 0;
        }

        @Override public Object getItem(final int position) {
            return getChannel(position);
        }

        public Channel getChannel(final int position) {
            // Subtracts the number of leading non-channel rows; for a non-main user, position 3
            // maps to channels.get(0).
            return channels.get(position - (mainUser ? 2 : 3));
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getItemViewType(int viewType) {
            if (mainUser) {
                viewType++;
            }

            switch (viewType) {
                case 0:
                    return 3;
                case 1:
                    return 2;
                case 2:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            // A main user never produces type 3, so only types 0 to 2 occur; ListView needs every
            // type to be below this count.
            return mainUser ? 3 : 4;
        }

        @Override
        public boolean isEnabled(int position) {
            if (mainUser) {
                position++;
            }
            // Only the header is disabled; for a main user, position 1 shifts to 2 and is
            // disabled.
            return position != 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because of the disabled header, so ListView asks isEnabled for each
            // row.
            return false;
        }

        @Override
        public View getView(final int position, final View view, final ViewGroup parent) {
            // The type is computed before the recycle check; ListView recycles views by type, so a
            // reused view matches this type.
            int type = getItemViewType(position);

            View contentView;

            if (view == null) {
                if (type == 3) {
                    final SettingDeleteItemLayout layout = new SettingDeleteItemLayout(getContext(),
                            new DeleteRow(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE, new RefreshListener() {
                                @Override
                                public void onRefresh() {
                                    // Deletion waits for confirmation and runs deleteUser only
                                    // from onConfirm; the cast requires the context to be a
                                    // FragmentActivity.
                                    ConfirmDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                                            MessageKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE,
                                            MessageKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE_MESSAGE,
                                            new ConfirmDialog.ConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            deleteUser();
                                        }
                                    });
                                }
                            }));
                    contentView = layout;
                    // Focus stays on the ListView itself so its selection and key listener drive
                    // the clicks.
                    layout.getActionView().setFocusable(false);
                    contentView.setFocusable(false);
                } else if (type == 2) {
                    final SettingDropdownItemLayout layout = new SettingDropdownItemLayout(getContext(),
                            new AgeRatingOptionSetting(userId, new ItemListener<String>() {
                                @Override
                                public void onItemChanged(final int index, String option) {
                                    // Fetches a fresh copy of the user before applying the new
                                    // rating, then hands it to saveUser.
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
                                        public void onSuccess(final User response) {
                                            onUserLoaded(response);
                                        }

                                        public void onUserLoaded(final User user) {
                                            // The position of the chosen option is stored directly
                                            // as the age rating.
                                            user.setAgeRating(index);
                                            saveUser(user);
                                        }
                                    }).execute();
                                }

                                @Override
                                public void onClear() {
                                    // ignore
                                }
                            }));
                    contentView = layout;
                    layout.getActionView().setFocusable(false);
                    contentView.setFocusable(false);
                } else if (type == 1) {
                    contentView = inflater.inflate(R.layout.layout_settings_channel_parental_lock_header, parent, false);
                    ThemeHelper.applyThemeToChild(contentView, R.id.parental_lock_header_title,
                            ThemeConfig.create().setText(MessageKey.BEETV_SETTINGS_CHANNEL_PARENTAL_HEADER_TITLE));
                    ThemeHelper.applyThemeToChild(contentView, R.id.separator,
                            ThemeConfig.create().setBackgroundColor("color-separator"));
                } else {
                    contentView = inflater.inflate(R.layout.layout_channel_reorder_listview_item, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.positionView = (TextView) contentView.findViewById(R.id.txt_position);
                    holder.iconView = (ImageView) contentView.findViewById(R.id.icon_image);
                    holder.nameView = (TextView) contentView.findViewById(R.id.txt_name);

                    holder.checkBox = (ThemmedCheckBox) contentView.findViewById(R.id.switch_checkbox);
                    // Left unfocusable so directional focus stays on the list, and all channel
                    // rows share the one listener.
                    holder.checkBox.setFocusable(false);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setOnCheckedChangeListener(checkedListener);

                    ThemeHelper.applyThemeToChild(contentView, R.id.separator,
                            ThemeConfig.create().setBackgroundColor("color-separator"));
                    ThemeConfig textConfig = ThemeConfig.create().setTextColor("color-text");
                    ThemeHelper.applyTheme(holder.positionView, textConfig);
                    ThemeHelper.applyTheme(holder.nameView, textConfig);

                    contentView.setFocusable(false);
                    contentView.setTag(holder);
                }
            } else {
                contentView = view;
            }

            // Only channel rows are rebound on every call; the other rows are fully set up when
            // created and are reused as they are.
            if (type == 0) {
                final ViewHolder holder = (ViewHolder) contentView.getTag();
                final Channel channel = getChannel(position);

                holder.positionView.setText(LocalizationManager.getInstance().formatNumber(
                        channel.getNumber()));
                holder.nameView.setText(channel.getName());

                // The tag is set before setChecked, so a listener call caused by rebinding already
                // sees this row's position.
                holder.checkBox.setTag(position);
                // The checked state mirrors set membership, so if rebinding fires the listener,
                // add or remove returns false and nothing is saved.
                holder.checkBox.setChecked(selectedHiddenChannels.contains(channel.getId()));

                channel.loadImage(holder.iconView, new ImageCallback() {
                    @Override
                    public void onImageLoaded(final BitmapDrawable image, final ImageView view) {
                        // The icon is shown only when the callback hands back a non-null view.
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                            view.setImageDrawable(image);
                        }
                    }
                });
            }

            return contentView;
        }

        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Object tag = buttonView.getTag();
                if (tag != null && tag instanceof Integer) {
                    Integer position = (Integer) tag;
                    final Channel channel = getChannel(position);
                    String key = channel.getId();
                    // add and remove return whether the set changed; unchanged membership skips
                    // both the save and the cache clear.
                    boolean isUpdated = isChecked ? selectedHiddenChannels.add(key) : selectedHiddenChannels.remove(key);
                    if (isUpdated) {
                        // save hidden channels, delete cache data for parental hidden channels
                        saveHiddenChannels();
                        // Cached parental hidden channel data is cleared on every real change, not
                        // only on the first change.
                        CacheManager.getInstance().removeAll(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS);
                    }
                }
            }
        };

        public class ViewHolder {
            TextView positionView;
            ImageView iconView;
            TextView nameView;
            ThemmedCheckBox checkBox;
        }
    }
}
