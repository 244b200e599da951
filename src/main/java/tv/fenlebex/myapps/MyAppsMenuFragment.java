/*
 * Shows a two-tab pager for the ALL and FAVORITES app categories, with a MyAppsGridFragment page
 * per tab that receives its category name as CATEGORY_TYPE. The category list is static and filled
 * once for all instances. In RTL, createFragment reverses the page-to-category mapping. onKey2
 * sends up and down keys to the current tab when the indicator lacks focus. The host must be
 * MainActivity, which onAttach stores and onResume notifies.
 */
package tv.fenlebex.myapps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ViewPagerFragment;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class MyAppsMenuFragment extends ViewPagerFragment implements KeyHandler {

    /**
     * Shared by every instance and filled once by the static initializer below. Titles are still
     * localized on each getPageTitle call.
     */
    private static List<MyAppsCategory> categories = new ArrayList<>();

    private TabPageIndicator tabIndicator;
    private ProgressBar progressBar;
    private MainActivity activity;

    static {
        categories.add(new MyAppsCategory(MyAppsCategoryType.ALL));
        categories.add(new MyAppsCategory(MyAppsCategoryType.FAVORITES));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myapps, container, false);

        tabIndicator = (TabPageIndicator) v.findViewById(R.id.my_apps_tabIndicator);
        viewPager = (ViewPager) v.findViewById(R.id.my_apps_pager);
        progressBar = (ProgressBar) v.findViewById(R.id.my_apps_loading_spinner);
        // With only two pages, a limit of 2 keeps both grid pages created.
        viewPager.setOffscreenPageLimit(2);

        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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

        MyAppsMenuFragment.MyAppsPagerAdapter adapter = new MyAppsMenuFragment.MyAppsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabIndicator.setViewPager(viewPager);
        tabIndicator.populateTabs();

        View spacer = v.findViewById(R.id.menu_spacer);
        spacer.setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        // Both branches open the FAVORITES grid. LTR selects page 1, which is categories[1]. RTL
        // selects page 0, which createFragment maps to (2 - 1) - 0 = 1, also FAVORITES.
        if (DeviceHelper.isRtl()) {
            selectTab(0);
        } else {
            selectTab(1);
        }

        // createFragment hides this spinner again when the adapter builds a page.
        progressBar.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Acts only while focus is outside the tab strip. Up or down then moves focus to the
            // tab of the current page and consumes the key.
            if (tabIndicator != null && !tabIndicator.hasFocus()) {
                keyCode = RemoteKeyHandler.handleKey(keyCode);

                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Assumes the indicator's first child is a LinearLayout holding the tab views
                    // in pager order.
                    LinearLayout tabContainer = (LinearLayout) tabIndicator.getChildAt(0);
                    View focusedTab = tabContainer.getChildAt(viewPager.getCurrentItem());
                    focusedTab.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }


    private void selectTab(int position) {
        viewPager.setCurrentItem(position);
        setCurrentPage(position);
    }

    public class MyAppsPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabAdapter {
        public MyAppsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            // With 2 categories in RTL, page 0 shows categories[1] and page 1 shows categories[0].
            if (DeviceHelper.isRtl())
                position = (getCount() - 1) - position;

            MyAppsGridFragment f = new MyAppsGridFragment();
            Bundle args = new Bundle();
            args.putString("CATEGORY_TYPE", categories.get(position).getType().toString());
            f.setArguments(args);
            // Building any page also hides the menu's loading spinner.
            progressBar.setVisibility(View.GONE);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public View createTabView(int position, final ViewGroup container, final LayoutInflater inflater) {
            TextView tabView = (TextView) inflater.inflate(R.layout.layout_my_apps_menu_item, container, false);
            tabView.setText(getPageTitle(position));
            ThemeHelper.applyTheme(
                    tabView,
                    ThemeConfig.create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_s)
                            .setBackgroundColor("color-deselected")
            );

            return tabView;
        }

        @Override
        public void updateTabState(View tabView, boolean selected, boolean focused) {
            TextView textView = (TextView) tabView;
            if (focused) {
                ThemeHelper.applyTheme(
                        textView,
                        ThemeConfig.create()
                                .setTextColor("color-focus")
                                .setBackgroundColor("color-focus-background")
                );
            } else {
                ThemeHelper.applyTheme(
                        textView,
                        ThemeConfig.create()
                                .setTextColor(selected ? "color-text-selected" : "color-text")
                                .setBackgroundColor(selected ? "color-selected" : "color-deselected")
                );
            }
        }
    }

    /**
     * Attaches the reference of the MainActivity to the fragment in order to use the public methods from the MainActivity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other context fails with a ClassCastException that names the context.
        try {
            this.activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity is set in onAttach, so the null check only matters if resume ever runs without
        // a successful attach.
        if (this.activity != null) {
            this.activity.onFragmentResumed();
        }
    }
}
