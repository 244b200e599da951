/*
 * Builds a pager of VOD grid fragments and their tab views. The first page belongs to the selected
 * category and each listed category adds one more page, so the count is the list size plus one.
 * createFragment maps a position to a category id and puts it in the fragment arguments. The
 * selected-category page also gets the optional series and channel filters. createTabView,
 * updateTabState and getPageTitle style and label the tabs. setCategory or setCategoryAndFilters
 * must run before that page or its title is requested, because both read selectedCategory without
 * a null check. setCategories swaps the list, and getItemPosition makes every page rebuild.
 */
package tv.fenlebex.mycontent.adapters;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import common.Category;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.mycontent.VodGridFragment;
import tv.fenlebex.mycontent.callbacks.StartStopListener;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.mult.fasternet.mobile.R;

/**
 * Adapter that builds the vod grids for each category.
 */
public class CategoryPagerAdapter extends AbstractFragmentPagerAdapter implements CustomTabPageIndicator.TabPageIndicatorAdapter {
    /**
     * List of categories to show in the tabs.
     */
    private List<Category> categories = new ArrayList<Category>();

    /**
     * Category for the extra page. It is read by createFragment and getPageTitle and changed only
     * through the two setters.
     */
    private Category selectedCategory;

    /**
     * Arrow given to the first tab when its view is created. Replacing this field later does not
     * change tab views that already exist.
     */
    private Drawable dropdownArrow;

    /**
     * Optional filter for the selected-category page only. When it is null, the argument is left
     * out of the bundle.
     */
    private String seriesId;

    private String channelId;

    /**
     * Title used for the first tab, but only when the selected category is the series system
     * category.
     */
    private String pageTitleOverride;

    /**
     * Set on every fragment this adapter creates.
     */
    private StartStopListener listener;


    /**
     * Default constructor.
     * @param fragmentManager fragment manager of the parent fragment
     * @param categories the list of categories to show in the page
     * @param listener listener for startStop
     */
    public CategoryPagerAdapter(final FragmentManager fragmentManager, final List<Category> categories, final StartStopListener listener) {
        super(fragmentManager);
        this.categories = categories;
        // Starts with the downward arrow, the same drawable rebuildTabs loads again.
        this.dropdownArrow = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
        this.listener = listener;
    }


    /**
     * Sets the category for the first tab.
     * @param category category, can be sub category or category
     */
    public void setCategory(final Category category) {
        this.selectedCategory = category;
    }

    /**
     * Sets the category for the first tab.
     * @param category category, can be sub category or category
     * @param serieId series filter
     * @param channelId channel filter
     * @param textOverride title override, to support series tab name
     */
    public void setCategoryAndFilters(final Category category, final String serieId, final String channelId, final String textOverride) {
        // Unlike setCategory, this also replaces the filters and the title override. Passing null
        // clears each one for pages and titles built afterwards.
        this.selectedCategory = category;
        this.seriesId = serieId;
        this.channelId = channelId;
        this.pageTitleOverride = textOverride;
    }

    @Override
    public Fragment createFragment(final int position) {
        VodGridFragment vodFragment = new VodGridFragment();
        Bundle arguments = new Bundle();

        // In right-to-left layouts the pages run backwards, so the selected category sits at the
        // last position instead of position 0.
        if (DeviceHelper.isRtl()) {
            // With 3 categories, positions 0, 1 and 2 give indexes 2, 1 and 0. Position 3 gives
            // -1, which picks the selected-category branch.
            int reversedPosition = categories.size() - 1 - position;
            if (reversedPosition < 0) {
                arguments.putLong("ARGS_CATEGORY_ID", selectedCategory.getId());
                if (seriesId != null) {
                    arguments.putString("ARGS_SERIES_ID", seriesId);
                }
                if (channelId != null) {
                    arguments.putString("ARGS_CHANNEL_ID", channelId);
                }
            } else {
                arguments.putLong("ARGS_CATEGORY_ID", categories.get(reversedPosition).getId());
            }
        } else {
            // LTR
            if (position == 0) {
                // In left-to-right layouts position 0 is the selected category, and position n
                // reads list index n - 1.
                arguments.putLong("ARGS_CATEGORY_ID", selectedCategory.getId());
                if (seriesId != null) {
                    arguments.putString("ARGS_SERIES_ID", seriesId);
                }
                if (channelId != null) {
                    arguments.putString("ARGS_CHANNEL_ID", channelId);
                }
            } else {
                arguments.putLong("ARGS_CATEGORY_ID", categories.get(position - 1).getId());
            }
        }

        vodFragment.setArguments(arguments);
        vodFragment.setListener(listener);
        return vodFragment;
    }

    @Override
    public int getCount() {
        // The extra page is for the selected category, so an empty list still yields one page.
        return categories.size() + 1;

    }

    @Override
    public View createTabView(final int position, final ViewGroup container, final LayoutInflater inflater) {
        TextView tab;
        // Tab 0 stands for the parent category and gets the dropdown arrow and the selected
        // background. Every other tab starts with the deselected background.
        if (position == 0) {
            // parent category

            tab = (TextView) inflater.inflate(R.layout.layout_vod_menu_item_category, container, false);
            if (DeviceHelper.isRestricted()) {
                // setCompoundDrawablesRelative draws with the bounds already set on the drawable.
                // Restricted devices get fixed bounds here, while the other branch uses the
                // drawable's intrinsic size.
                this.dropdownArrow.setBounds(0, 0, 20, 10);
                tab.setCompoundDrawablesRelative(null, null, this.dropdownArrow, null);
            } else {
                tab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, this.dropdownArrow, null);
            }
            ThemeHelper.applyTheme(tab, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_s).setBackgroundColor("color-selected"));

        } else {
            // general tabs
            tab = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, container, false);
            ThemeHelper.applyTheme(tab, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_s).setBackgroundColor("color-deselected"));
        }

        // The label comes from getPageTitle, so it follows the same position rules as page titles.
        tab.setText(getPageTitle(position));



        return tab;
    }

    @Override
    public void updateTabState(final View tabView, final boolean isSelected, final boolean isFocused, final int position) {
        TextView tab = (TextView) tabView;
        // Focus styling wins over selection. Tabs without focus switch between the selected and
        // deselected colour pairs.
        if (isFocused) {
            ThemeHelper.applyTheme(tab, ThemeConfig.create().setTextColor("color-focus").setBackgroundColor("color-focus-background"));
        } else if (position == 0) {
            ThemeHelper.applyTheme(tab, ThemeConfig.create().setTextColor(isSelected ? "color-text-selected" : "color-text").setBackgroundColor(isSelected ? "color-selected" : "color-deselected"));
        } else {
            ThemeHelper.applyTheme(tab, ThemeConfig.create().setTextColor(isSelected ? "color-text-selected" : "color-text").setBackgroundColor(isSelected ? "color-selected" : "color-deselected"));
        }
    }


    @Override
    public CharSequence getPageTitle(final int position) {

        if (position == 0) {
            // Compares ids with the series system category. For any other category the override is
            // ignored, even when it is set.
            if (this.selectedCategory.getId() == Category.SYSTEM_CATEGORY_SERIE.getId() && this.pageTitleOverride != null) {
                return this.pageTitleOverride;
            }
            // return parent category name
            return LocalizationManager.getInstance().get(this.selectedCategory.getLocalizationKey(), String.class);
        }

        // Other pages look up the category's localization key, shifted by one because of the
        // leading page.
        return LocalizationManager.getInstance().get(categories.get(position - 1).getLocalizationKey(), String.class);
    }

    /**
     * Sets the dropdown arrow pointing up.
     */
    public void restoreCurrentItem() {
        // Only replaces the field with the upward arrow, so it shows on tabs created from now on.
        this.dropdownArrow = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_up, false);

    }

    /**
     * Sets the dropdown arrow pointing down.
     */
    public void rebuildTabs() {
        // Goes back to the downward arrow the constructor loaded, again only for tabs created
        // afterwards.
        this.dropdownArrow = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
    }

    /**
     * Sets the list of categories.
     * @param categories the categories to replace the old list.
     */
    public void setCategories(final List<Category> categories) {
        this.categories = categories;
        // The pager then asks for getCount and the item positions again.
        notifyDataSetChanged();
    }

    /**
     * POSITION_NONE for every fragment makes the pager treat all current pages as removed on
     * notifyDataSetChanged. Each page is then recreated with ids from the new list instead of
     * keeping old arguments.
     */
    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }


}
