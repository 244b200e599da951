/*
 * Builds one settings menu category: a header with an icon, a localized title and a selection dot,
 * above a column of subcategory rows. Rows come straight from the entry's items when it has some.
 * Otherwise they are loaded in the background for channel-category or profile entries, and that
 * load can be repeated through loadSubcategories. Selecting a row deselects the other rows in this
 * category, marks the header dot selected and reports the pair to the MenuSelectionListener; the
 * parent undoes that with clearSelection. While attached, the title is re-localized on
 * USER_LANGUAGE_CHANGED.
 */
package tv.fenlebex.settings.views.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.callbacks.MenuSelectionListener;
import tv.fenlebex.settings.callbacks.SubcategorySelectionListener;
import tv.fenlebex.settings.menu.ChannelCategoriesMenuItem;
import tv.fenlebex.settings.menu.MenuEntry;
import tv.fenlebex.settings.menu.ProfilesMenuItem;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.menu.UserEntry;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * Settings menu item layout
 * Needs my menu model data object
 */
@SuppressLint("ViewConstructor")
public class SettingsMenuCategoryLayout extends LinearLayout implements EventListener {

    /**
     * Dot beside the title. Its background shows a color-focus oval only while it is selected (see
     * setFocusTitleDrawable).
     */
    private View focusView;

    private TextView titleView;

    private ProgressBar progressBar;

    private LinearLayout contentLayout;

    /**
     * These are the rows currently built for this category. The field stays null until rows are
     * created from the entry's items or a load returns a non-empty list. Each such load replaces
     * the list.
     */
    private List<SettingsMenuSubcategoryLayout> subcategoryLayouts;

    private final MenuSelectionListener listener;

    /**
     * Kept so onEvent can look up the title again by key after a language change.
     */
    private MenuEntry model;

    public SettingsMenuCategoryLayout(Context context, MenuEntry entry, MenuSelectionListener listener) {
        super(context);
        this.listener = listener;
        populate(entry);
    }

    /**
     * Registration is tied to attachment, and onDetachedFromWindow undoes it, so only views on
     * screen react to language changes.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this, true, EventType.USER_LANGUAGE_CHANGED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, EventType.USER_LANGUAGE_CHANGED);
    }

    private void populate(MenuEntry entry){
        // Inflation must come before the findViewById lookups below, or they would find nothing.
        inflate(getContext(), R.layout.layout_settings_category, this);
        model = entry;

        ImageView iconView = (ImageView)findViewById(R.id.settings_category_icon);
        focusView = findViewById(R.id.settings_category_focus_view);
        titleView = (TextView)findViewById(R.id.settings_category_title);
        contentLayout = (LinearLayout)findViewById(R.id.settings_category_first_level_layout);
        progressBar = (ProgressBar)findViewById(R.id.progressBar3);

        titleView.setText(LocalizationManager.getInstance().get(entry.getKey(), String.class));

        iconView.setImageDrawable(entry.getIcon());
        ThemeHelper.applyThemeToChild(this, R.id.settings_category_divider, ThemeConfig.create().setBackgroundColor("color-separator"));
        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-text-highlighted"));

        setFocusTitleDrawable(focusView);

        // With explicit items, rows are built right away. Otherwise the entry type picks the
        // screen to load. Any other type leaves the screen null, so loadSubcategories returns at
        // once and the content stays empty.
        if(entry.getItems() != null) {
            subcategoryLayouts = new ArrayList<>();
            for (UserEntry item : entry.getItems()) {
                SettingsMenuSubcategoryLayout layout = new SettingsMenuSubcategoryLayout(getContext(), item, new SubcategorySelectionListener() {
                    @Override
                    public void onSubcategorySelected(SettingsMenuSubcategoryLayout layout) {
                        // Calling setSelected(false) on the other rows does not call back here,
                        // because a row only notifies its listener when selected is true. This
                        // keeps the loop from recursing.
                        focusView.setSelected(true);
                        for (SettingsMenuSubcategoryLayout l : subcategoryLayouts) {
                            if (!l.equals(layout))
                                l.setSelected(false);
                        }
                        if (listener != null)
                            listener.onMenuChanged(SettingsMenuCategoryLayout.this, layout);
                    }
                });
                subcategoryLayouts.add(layout);
                contentLayout.addView(layout);
            }
        } else {
            SettingsScreen subcategoriesScreen = null;
            if(entry instanceof ChannelCategoriesMenuItem)
                subcategoriesScreen = SettingsScreen.CATEGORY_LIST;
            else if(entry instanceof ProfilesMenuItem)
                subcategoriesScreen = SettingsScreen.USER;
            // A null index means no row is preselected after the first load.
            loadSubcategories(subcategoriesScreen, null);
        }
    }

    /**
     * Rebuilds the rows for the given screen off the view thread. The previous rows are removed
     * before the work starts. After success, the row at selectSubCategoryIndex is selected, which
     * goes through the same listener path as a user click.
     */
    public void loadSubcategories(SettingsScreen subcategoriesScreen, final Integer selectSubCategoryIndex){
        if(subcategoriesScreen == null)
            return;

        AsyncWork<List<UserEntry>> work = null;
        if(subcategoriesScreen == SettingsScreen.CATEGORY_LIST){
            work = new AsyncWork<List<UserEntry>>() {
                @Override
                public List<UserEntry> run() throws Exception {
                    // Only categories of type ALL or FAVORITES become rows, one per category,
                    // carrying its name and id.
                    List<ChannelCategory> channels = CollectionUtils.filter(ContentManager.getInstance().getCategories(), new Predicate<ChannelCategory>() {
                        @Override
                        public boolean test(ChannelCategory item) {
                            return item.getType() == ChannelListType.ALL || item.getType() == ChannelListType.FAVORITES;
                        }
                    });
                    List<UserEntry> categoryItems = new ArrayList<>(channels.size());
                    for (ChannelCategory channel : channels) {
                        categoryItems.add(new UserEntry(channel.getName(), SettingsScreen.CATEGORY_LIST, channel.getId()));
                    }
                    return categoryItems;
                }
            };
        } else if(subcategoriesScreen == SettingsScreen.USER){
            work = new AsyncWork<List<UserEntry>>() {
                @Override
                public List<UserEntry> run() throws Exception {
                    List<User> users = UserManager.getInstance().getUsers();
                    // Users are sorted by name, ignoring case. An add-user row is placed first and
                    // followed by one row per user, each with PARENTAL auth.
                    Collections.sort(users, new Comparator<User>() {
                        @Override
                        public int compare(User lhs, User rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
                    List<UserEntry> usersItems = new ArrayList<>(users.size());
                    usersItems.add(new UserEntry(MessageKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER, SettingsScreen.ADD_USER));
                    for(User user : users){
                        usersItems.add(new UserEntry(user.getName(), SettingsScreen.USER, user.getProfileId(), AuthType.PARENTAL));
                    }
                    return usersItems;
                }
            };
        }

        if(work != null){
            // The spinner replaces the content while loading. The removed views stay in
            // subcategoryLayouts until a non-empty result replaces the list.
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            if(subcategoryLayouts != null && subcategoryLayouts.size() > 0){
                for(View v : subcategoryLayouts){
                    contentLayout.removeView(v);
                }
            }
            new AsyncLibraryTask<>(work, new ResponseCallback<List<UserEntry>>() {
                @Override
                public void onSuccess(List<UserEntry> result) {
                    populateSubcategories(result);
                }

                private void populateSubcategories(List<UserEntry> entries){
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    // A null or empty result leaves the content visible but empty and keeps the
                    // old subcategoryLayouts reference.
                    if(entries != null && entries.size() > 0) {
                        subcategoryLayouts = new ArrayList<>();
                        for (UserEntry item : entries) {
                            SettingsMenuSubcategoryLayout layout = new SettingsMenuSubcategoryLayout(getContext(), item, new SubcategorySelectionListener() {
                                @Override
                                public void onSubcategorySelected(SettingsMenuSubcategoryLayout layout) {
                                    focusView.setSelected(true);
                                    for (SettingsMenuSubcategoryLayout l : subcategoryLayouts) {
                                        if (!l.equals(layout))
                                            l.setSelected(false);
                                    }
                                    if (listener != null)
                                        listener.onMenuChanged(SettingsMenuCategoryLayout.this, layout);
                                }
                            });
                            subcategoryLayouts.add(layout);
                            contentLayout.addView(layout);
                        }
                        if (selectSubCategoryIndex != null && subcategoryLayouts.size() > 0) {
                            // An index past the end falls back to the first row. With 3 rows,
                            // index 2 selects row 2, but index 5 selects row 0. Selecting a row
                            // fires its listener, which deselects its siblings and notifies the
                            // parent listener.
                            int itemIndex = (subcategoryLayouts.size() - 1) >= selectSubCategoryIndex ? selectSubCategoryIndex : 0;
                            subcategoryLayouts.get(itemIndex).setSelected(true);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // On failure both the spinner and the content are hidden, so the category
                    // shows only its header.
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                }
            }).execute();
        }
    }

    /**
     * Called by the parent when a row in another category is chosen. Deselecting rows here does
     * not notify the listeners.
     */
    public void clearSelection(){
        focusView.setSelected(false);
        if(subcategoryLayouts != null)
            for(SettingsMenuSubcategoryLayout layout : subcategoryLayouts)
                layout.setSelected(false);
    }

    /**
     * Returns null until rows have been built.
     */
    public List<SettingsMenuSubcategoryLayout> getSubcategoryLayouts(){
        return subcategoryLayouts;
    }

    /**
     * The selected state shows an oval in the theme's color-focus. The WILD_CARD entry is added
     * last, so every other state falls back to transparent.
     */
    private void setFocusTitleDrawable(View view){
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(ThemeHelper.resolveColor("color-focus"));
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(Color.TRANSPARENT);

        StateListDrawable selectedStates = new StateListDrawable();
        selectedStates.addState(new int[]{android.R.attr.state_selected}, shapeDrawable);
        selectedStates.addState(StateSet.WILD_CARD, colorDrawable);
        ThemeHelper.applyBackgroundDrawable(view, selectedStates);
    }

    @Override
    public void onEvent(EventType type, Event event) {
        if (type == EventType.USER_LANGUAGE_CHANGED) {
            // Uses the same key lookup as populate, so the title follows the new language.
            titleView.setText(LocalizationManager.getInstance().get(model.getKey(), String.class));
        }
    }
}
