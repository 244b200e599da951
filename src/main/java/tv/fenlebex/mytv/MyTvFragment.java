/*
 * Hosts the My TV pager, which has one tab and one ChannelGridFragment per channel category plus
 * an optional leading recommended page. onCreateView wires the tab indicator and shows a spinner,
 * then loadCategories fetches the recommended flag and the category list in the background. Its
 * callback stores both in fields that the pager adapter reads for the page count, titles and
 * fragment arguments, so the adapter is built only after they are set. Right-to-left layouts
 * mirror the page order, and help screens 200 and 201 are registered unless the device is
 * restricted.
 */
package tv.fenlebex.mytv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewPagerFragment;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class MyTvFragment extends ViewPagerFragment implements KeyHandler
{
    private TabPageIndicator tabIndicator;
    private ProgressBar loadingSpinner;

    /**
     * True when the recommended page exists; it shifts every category index up by one.
     */
    private boolean recommended = false;
    private List<ChannelCategory> categories = new ArrayList<ChannelCategory>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mytv, container, false);

        if (!DeviceHelper.isRestricted()) {
            List<Integer> items = new ArrayList<Integer>();
            // These ids match the help shown by createTabView (200) and by ChannelGridFragment
            // (201).
            items.add(200);
            items.add(201);
            ((MainActivity) getActivity()).registerHelpScreens(items);
        }

        tabIndicator = (TabPageIndicator) view.findViewById(R.id.my_tv_tabIndicator);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.my_tv_loading_spinner);
        viewPager = (ViewPager) view.findViewById(R.id.my_tv_pager);

        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index)
            {
                // Forwards the newly selected page index to the base class.
                notifyPageChanged(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        view.findViewById(R.id.menu_spacer).setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));
        loadingSpinner.setVisibility(View.VISIBLE);

        loadCategories();

        return view;
    }

    /**
     * Moves the pager and records the page in the base class so that both agree.
     */
    private void selectPage(int page)
    {
        viewPager.setCurrentItem(page);
        setCurrentPage(page);
    }

    private void loadCategories()
    {
        new AsyncLibraryTask<Pair<Boolean, List<ChannelCategory>>>(new AsyncWork<Pair<Boolean, List<ChannelCategory>>>() {
            @Override
            public Pair<Boolean, List<ChannelCategory>> run() throws Exception
            {
                // Local result only; the field of the same name is set in the callback on the main
                // thread.
                boolean recommended = false;

                try {
                    // Both the license feature and the current user's setting must allow
                    // recommendations.
                    recommended = LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.RECOMMENDLIVETV) && UserManager.getInstance().getCurrentUser().isTvRecommend();
                }
                catch (Exception e) {
                    // a failed license or user lookup leaves the recommended tab hidden
                }

                List<ChannelCategory> categories = ContentManager.getInstance().getCategories(null, true);
                return new Pair<Boolean, List<ChannelCategory>>(recommended, categories);
            }
        }, new ResponseCallback<Pair<Boolean, List<ChannelCategory>>>() {
            @Override
            public void onSuccess(Pair<Boolean, List<ChannelCategory>> result)
            {
                // The fields are updated before the adapter is created, because its getCount and
                // createFragment read them.
                recommended = result.first;
                categories = result.second;

                MyTvPagerAdapter adapter = new MyTvPagerAdapter(getChildFragmentManager());
                viewPager.setAdapter(adapter);
                tabIndicator.setViewPager(viewPager);
                tabIndicator.populateTabs();

                // Skips the recommended page so that the first category is shown first.
                int offset = recommended ? 1 : 0;

                if (DeviceHelper.isRtl()) {
                    // Recommended plus 5 categories gives 6 pages; left-to-right selects page 1,
                    // and right-to-left selects 6-1-1=4, which createFragment maps back to logical
                    // page 1.
                    selectPage(adapter.getCount() - 1 - offset);
                }
                else {
                    selectPage(offset);
                }

                loadingSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable ex)
            {
                // The spinner is hidden and no adapter is set, so the pager stays empty.
                loadingSpinner.setVisibility(View.GONE);
            }
        }).execute();
    }

    @Override
    public boolean onKey2(int keyCode, KeyEvent event)
    {
        // Consumes no keys.
        return false;
    }

    public class MyTvPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabAdapter
    {
        public MyTvPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position)
        {
            // pages run in reverse order on right-to-left layouts
            if (DeviceHelper.isRtl()) {
                // With 6 pages, pager page 0 becomes logical page 5.
                position = getCount() - 1 - position;
            }

            ChannelGridFragment fragment = new ChannelGridFragment();

            Bundle args = new Bundle();
            // Logical page 0 is the recommended grid; page p maps to categories[p-1], or to
            // categories[p] when there is no recommended page.
            if (recommended) {
                if (position == 0) {
                    args.putBoolean("RECOMMENDED", true);
                }
                else {
                    args.putLong("CATEGORY_ID", categories.get(position-1).getId());
                }
            }
            else {
                args.putLong("CATEGORY_ID", categories.get(position).getId());
            }

            // The logical index is passed on; ChannelGridFragment allows its what's-on help only
            // for index 0.
            args.putInt("POSITION", position);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Index 0 gets the localized recommended label when that page exists, and later tabs
            // take their category name shifted by one.
            if (recommended) {
                if (position == 0)
                    return LocalizationManager.getInstance().get(MessageKey.BEETV_MY_TV_RECOMMENDED_TAB, String.class);
                else
                    return categories.get(position-1).getName();
            }

            return categories.get(position).getName();
        }

        @Override
        public int getCount()
        {
            // One extra page when recommendations are shown.
            return recommended ? (categories.size() + 1) : categories.size();
        }

        @Override
        public View createTabView(int position, ViewGroup parent, LayoutInflater inflater)
        {
            TextView view = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, parent, false);
            view.setText(getPageTitle(position));
            ThemeHelper.applyTheme(view, ThemeConfig.create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_s)
                            .setBackgroundColor("color-deselected")
            );
            // The fourth tab anchors help screen 200 at its centre once its bounds are known.
            if (position == 3) {
                HelpUtils.addBoundsListener(view, new OnBoundsListener() {
                    @Override
                    public void onBoundsReady(int r, int i, int width, int height) {
                        HelpUtils.showHelp((MainActivity) getActivity(), 200, new HelpTarget(r + width / 2, i + height / 2, true, HelpTarget.Alignment.CENTER));
                    }
                });
            }
            return view;
        }

        @Override
        public void updateTabState(View view, boolean selected, boolean focused)
        {
            TextView textView = (TextView) view;
            // Focus styling takes precedence over selection styling.
            if (focused) {
                ThemeHelper.applyTheme(textView, ThemeConfig.create()
                                .setTextColor("color-focus")
                                .setBackgroundColor("color-focus-background")
                );
            }
            else {
                ThemeHelper.applyTheme(textView, ThemeConfig.create()
                                .setTextColor(selected ? "color-text-selected" : "color-text")
                                .setBackgroundColor(selected ? "color-selected" : "color-deselected")
                );
            }
        }
    }
}
