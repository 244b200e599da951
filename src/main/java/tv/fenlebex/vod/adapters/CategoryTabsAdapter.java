/*
 * Supplies the VOD category tabs and the grid fragment behind each of them. Tab 0 is a dropdown
 * tab showing the selected category, or the first category when none is selected. One tab per
 * category follows, so tab n above 0 maps to categories.get(n - 1). Each page is a VodGridFragment
 * that gets the category id, position and tag through its arguments Bundle. The shared dropdown
 * arrow drawable is swapped between up and down, and it is read only when the view for tab 0 is
 * created.
 */
package tv.fenlebex.vod.adapters;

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

import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.VodGridFragment;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class CategoryTabsAdapter extends AbstractFragmentPagerAdapter implements CustomTabPageIndicator.TabPageIndicatorAdapter {
    private List<Category> categories = new ArrayList<>();
    private Category selectedCategory;
    /**
     * One drawable instance is shared by every tab 0 view created from this adapter.
     */
    private Drawable dropdownArrow;

    public CategoryTabsAdapter(FragmentManager fm, List<Category> categories) {
        super(fm);
        this.categories = categories;
        dropdownArrow = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
    }

    @Override
    public Fragment createFragment(int position) {
        VodGridFragment fragment = new VodGridFragment();
        Bundle args = new Bundle();

        String tag = null;
        // In right-to-left layouts the index is mirrored. With 3 categories, pager position 0
        // becomes 3 (categories.get(2)), and pager position 3 becomes 0, the dropdown tab.
        if ( DeviceHelper.isRtl() ) {
            position = categories.size() - position;
        }
        // With a selection, tab 0 uses the selected category's id and leaves the tag null. Without
        // one it falls back to the first category's id and tag.
        if (position == 0 && selectedCategory != null) {
            args.putString("ARGS_CATEGORY_ID", selectedCategory.getId());
        } else if (position == 0) {
            tag = categories.get(0).getTag();
            args.putString("ARGS_CATEGORY_ID", categories.get(0).getId());
        } else {
            tag = categories.get(position - 1).getTag();
            args.putString("ARGS_CATEGORY_ID", categories.get(position - 1).getId());
        }
        // The stored position is the mirrored one in right-to-left layouts, not the pager index.
        args.putInt("ARGS_POSITION", position);
        args.putString("ARGS_TAG", tag);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // The extra page is the dropdown tab. When selectedCategory is null, at least one category
        // must exist, because tab 0 reads categories.get(0).
        return categories.size() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page reports POSITION_NONE, so each notifyDataSetChanged, such as the one in
        // setCategories, makes the pager recreate all pages.
        return POSITION_NONE;
    }

    @Override
    public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
        TextView tab;
        // Tab 0 gets the dropdown layout, with the arrow on the end side, which follows layout
        // direction.
        if ( position == 0 ) {
            tab = (TextView) inflater.inflate(R.layout.layout_vod_menu_item_category, parent, false);
            // setCompoundDrawablesRelative draws nothing useful without bounds, so restricted
            // devices get a fixed 20 by 10 pixel box. Other devices use the drawable's intrinsic
            // size.
            if ( DeviceHelper.isRestricted() ) {
                dropdownArrow.setBounds(0,0, 20, 10);
                tab.setCompoundDrawablesRelative(null, null, dropdownArrow, null);
            } else {
                tab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropdownArrow, null);
            }
            ThemeHelper.applyTheme(
                    tab,
                    ThemeConfig
                            .create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_s)
                            .setBackgroundColor("color-selected")
            );
        } else {
            tab = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
            ThemeHelper.applyTheme(
                    tab,
                    ThemeConfig
                            .create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_s)
                            .setBackgroundColor("color-deselected")
            );
        }
        // The title uses the same tab 0 and n - 1 mapping as createFragment, but without
        // right-to-left mirroring.
        tab.setText(getPageTitle(position));
        return tab;
    }

    @Override
    public void updateTabState(View v, boolean isActive, boolean isSelected, int position) {
        TextView tab = (TextView) v;
        // Selection takes precedence over activity and gets the focus colors. Below that, both
        // branches apply the same active or inactive colors.
        if ( isSelected ) {
            ThemeHelper.applyTheme(
                    tab,
                    ThemeConfig
                            .create()
                            .setTextColor("color-focus")
                            .setBackgroundColor("color-focus-background")
            );
        } else if ( position == 0 ) {
            ThemeHelper.applyTheme(
                    tab,
                    ThemeConfig
                            .create()
                            .setTextColor(isActive ? "color-text-selected" : "color-text")
                            .setBackgroundColor(isActive ? "color-selected" : "color-deselected")
            );
        } else {
            ThemeHelper.applyTheme(
                    tab,
                    ThemeConfig
                            .create()
                            .setTextColor(isActive ? "color-text-selected" : "color-text")
                            .setBackgroundColor(isActive ? "color-selected" : "color-deselected")
            );
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (position == 0 && selectedCategory != null) {
            return selectedCategory.getTitle();
        }

        if (position == 0) {
            return categories.get(0).getTitle();
        }

        return categories.get(position - 1).getTitle();
    }

    /**
     * No notify is sent here, so the new selection shows only when tab 0's title or fragment is
     * next created.
     */
    public void setSelectedCategory(Category selectedCategory) {
        this.selectedCategory = selectedCategory;
    }


    public void restoreCurrentItem() {
        // Switches to the up arrow. Like rebuildTabs, it affects only tab views created after the
        // call.
        dropdownArrow = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_up, false);
    }

    public void rebuildTabs() {
        dropdownArrow = ThemeHelper.getDrawable(R.drawable.vod_categories_dropdown_down, false);
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
        // Together with getItemPosition returning POSITION_NONE, this rebuilds every page from the
        // new list.
        notifyDataSetChanged();
    }
}
