/*
 * Hosts two tabs of subscription grids in a ViewPager with a TabPageIndicator, and styles each tab
 * through ThemeHelper. Tab titles are built before the adapter is set because getCount and
 * getPageTitle read them. In right-to-left layouts createFragment reverses the pager index before
 * passing it to SubscriptionGridFragment as "POSITION", and onCreateView starts on page 1, which
 * maps to grid position 0. Keys are not consumed here, since onKey2 returns false.
 */
package tv.fenlebex.subscriptions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewPagerFragment;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class SubscriptionsMenuFragment extends ViewPagerFragment implements KeyHandler {

    /**
     * Holds one title per page; its size is the page count.
     */
    private ArrayList<String> tabTitles;

    /**
     * Last focused flag passed to updateTabState.
     */
    private boolean focused;


    public class MenuPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabAdapter {

        public MenuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            // Mirrors the index in right-to-left layouts: with 2 pages, pager page 0 creates grid
            // position 1 and page 1 creates position 0.
            int pos = DeviceHelper.isRtl() ? getCount() - 1 - position : position;
            SubscriptionGridFragment fragment = new SubscriptionGridFragment();
            Bundle args = new Bundle();
            args.putInt("POSITION", pos);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        // Creates the tab view for the given page.
        @Override
        public View createTabView(int position, ViewGroup parent, LayoutInflater inflater) {
            TextView view = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
            view.setText(getPageTitle(position));
            // New tabs start in the deselected style; updateTabState restyles them as selection
            // and focus change.
            ThemeHelper.applyTheme(view, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_s).setBackgroundColor("color-deselected"));
            return view;
        }

        // Restyles a tab for its selected and focused state.
        @Override
        public void updateTabState(View view, boolean selected, boolean focused) {
            // Records the flag for whichever tab was updated most recently.
            SubscriptionsMenuFragment.this.focused = focused;
            TextView textView = (TextView) view;
            // The focus colours take precedence over the selected and deselected ones.
            if (focused) {
                ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColor("color-focus").setBackgroundColor("color-focus-background"));
            } else {
                ThemeHelper.applyTheme(textView, ThemeConfig.create().setTextColor(selected ? "color-text-selected" : "color-text")
                        .setBackgroundColor(selected ? "color-selected" : "color-deselected"));
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions_menu, container, false);
        TabPageIndicator tabPageIndicator = (TabPageIndicator) view.findViewById(R.id.subscriptions_fragment_tabIndicator);
        viewPager = (ViewPager) view.findViewById(R.id.subscriptions_fragment_pager);
        // With only two pages, a limit of 1 keeps both grid fragments alive while switching tabs.
        viewPager.setOffscreenPageLimit(1);
        tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                notifyPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Filled before the adapter is created, since the adapter's getCount and getPageTitle read
        // this list.
        tabTitles = new ArrayList<String>();
        tabTitles.add(LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_BASIC,String.class));
        tabTitles.add(LocalizationManager.getInstance().get(MessageKey.BEETV_SUBSCRIPTION_EXTRA,String.class));

        view.findViewById(R.id.subscriptions_fragment_menu_spacer).setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        MenuPagerAdapter adapter = new MenuPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabPageIndicator.setViewPager(viewPager);
        // Tabs are built only after the pager is attached, so the indicator can read the adapter's
        // titles and count.
        tabPageIndicator.populateTabs();
        // Page 1 is the first grid position once createFragment mirrors the index, so
        // right-to-left layouts also open on the available-products grid.
        if (DeviceHelper.isRtl()) {
            selectPage(1);
        } else {
            selectPage(0);
        }
        return view;
    }

    /**
     * Moves the pager and also records the page with setCurrentPage.
     */
    private void selectPage(int position) {
        viewPager.setCurrentItem(position);
        setCurrentPage(position);
    }

    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        return  false;
    }

}
