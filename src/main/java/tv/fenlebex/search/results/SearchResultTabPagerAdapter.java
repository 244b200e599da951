/*
 * Supplies the tabs of the search results pager: three fixed result types, plus a fourth YOUTUBE
 * tab when SearchProvider.refresh returns true in the constructor. Each page is a new
 * SearchResultsGridFragment, told which result type to show through its arguments, with the index
 * mirrored in right-to-left layouts. Tab titles are translated message keys. Tab colors follow
 * focus first, then selection.
 */
package tv.fenlebex.search.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.search.impl.SearchProvider;
import tv.fenlebex.search.SearchResultsGridFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class SearchResultTabPagerAdapter extends FragmentStatePagerAdapter implements TabPageIndicator.TabAdapter {

    /**
     * Static, so each constructor rebuilds it, and every instance reads the table of the most
     * recently constructed adapter.
     */
    private static SparseArray<MessageKey> tabTypes;

    public SearchResultTabPagerAdapter(FragmentManager fm) {
        super(fm);
        tabTypes = new SparseArray<>();
        tabTypes.put(0, MessageKey.BEETV_SEARCH_VIEW_TYPE_ALL);
        tabTypes.put(1, MessageKey.BEETV_SEARCH_VIEW_TYPE_LIVE);
        tabTypes.put(2, MessageKey.BEETV_SEARCH_VIEW_TYPE_MOVIES);
        // refresh runs synchronously inside the constructor. If it throws, the error is logged and
        // the adapter keeps only its three fixed tabs.
        try {
            if (SearchProvider.getInstance().refresh()) {
                tabTypes.put(3, MessageKey.BEETV_SEARCH_VIEW_TYPE_YOUTUBE);
            }
        } catch(Exception e) {
            Logger.error("SearchResultTabPagerAdapter", e);
        }
    }

    @Override
    public Fragment getItem(int position) {
        SearchResultsGridFragment fragment = new SearchResultsGridFragment();
        Bundle args = new Bundle();
        // Right-to-left layouts show the result types in reverse order
        args.putInt("ARGS_SEARCH_RESULTS_TYPE", DeviceHelper.isRtl() ? tabTypes.size() - 1 - position : position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public View createTabView(int position, ViewGroup root, LayoutInflater inflater) {
        // The tab layout must inflate to a TextView, since updateTabState casts the tab view back
        // to one.
        TextView tvTitle = (TextView)inflater.inflate(R.layout.layout_search_tab_title, root, false);
        ThemeHelper.applyTheme(tvTitle, ThemeConfig.create()
                .setTextColor("color-text")
                .setBackgroundColor("color-deselected"));
        tvTitle.setText(getPageTitle(position));
        return tvTitle;
    }

    @Override
    public void updateTabState(View tabView, boolean selected, boolean focused) {
        TextView tvTitle = (TextView)tabView;
        // Focus takes precedence, so a focused tab gets the focus colors whether or not it is
        // selected.
        if (focused) {
            ThemeHelper.applyTheme(tvTitle, ThemeConfig.create()
                    .setTextColor("color-focus")
                    .setBackgroundColor("color-focus-background"));
        } else {
            ThemeHelper.applyTheme(tvTitle, ThemeConfig.create()
                    .setTextColor(selected ? "color-text-selected" : "color-text")
                    .setBackgroundColor(selected ? "color-selected" : "color-deselected"));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MessageKey key = tabTypes.get(position);
        // The title is the translation of the message key stored for this position.
        return LocalizationManager.getInstance().translate(key.getKey());
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager treat every current page as removed on a
        // data change, so all pages are rebuilt through getItem.
        return PagerAdapter.POSITION_NONE;
    }
}
