/*
 * Shows channel categories as tabs over a pager, with one ChannelsFragment page per category.
 * onCreateView wires the tab indicator and pager, then loadChannels fetches the categories off the
 * main thread. On success it stores them in the channels field, attaches a ChannelsPagerAdapter
 * that reads that field, and picks the starting tab. In right-to-left layouts the adapter builds
 * pages in reverse order, so pager position 0 holds the last category. Keys are not handled here,
 * because onKey2 always returns false.
 */
package tv.fenlebex.channelsModule;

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
import java.util.List;

import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.AbstractFragmentPagerAdapter;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ViewPagerFragment;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class ChannelsMenuFragment extends ViewPagerFragment implements KeyHandler {

    private TabPageIndicator tabIndicator;
    /**
     * Starts empty and is replaced as a whole when loading succeeds. The adapter reads it on every
     * call, so it must be assigned before the adapter is attached to the pager.
     */
    private List<ChannelCategory> channels = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channels_menu, container, false);

        tabIndicator = (TabPageIndicator) v.findViewById(R.id.channels_fragment_tabIndicator);
        viewPager = (ViewPager) v.findViewById(R.id.channels_fragment_pager);
        // Keeps up to three pages on each side of the current one alive, so nearby category pages
        // are not rebuilt while the user moves between tabs.
        viewPager.setOffscreenPageLimit(3);

        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager position is converted through the indicator's toDisplayIndex before
                // the base class is told which page is current.
                notifyPageChanged(tabIndicator.toDisplayIndex(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        View spacer = v.findViewById(R.id.channels_fragment_menu_spacer);
        // Uses the same theme color as unselected tabs (see createTabView), so the spacer matches
        // the tab strip.
        spacer.setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        loadChannels();

        return v;
    }

    /**
     * Moves the pager and records the page through the ViewPagerFragment base, so both stay in
     * step.
     */
    private void selectTab(int position) {
        viewPager.setCurrentItem(position);
        setCurrentPage(position);
    }

    private void loadChannels() {
        new AsyncLibraryTask<List<ChannelCategory>>(new AsyncWork<List<ChannelCategory>>() {
            @Override
            public List<ChannelCategory> run() throws Exception {
                return fetchChannels();
            }

            public List<ChannelCategory> fetchChannels() throws Exception {
                List<ChannelCategory> channelCategories = ContentManager.getInstance().getCategories(null, true);

                // Keeps every visible category, plus the ALL category even when it is hidden. For
                // example, [All (hidden), News (visible), Sports (hidden)] becomes [All, News].
                return CollectionUtils.filter(channelCategories, new Predicate<ChannelCategory>() {
                    @Override
                    public boolean test(ChannelCategory t) {
                        return t.getType() == ChannelListType.ALL || t.isVisible();
                    }
                });
            }
        }, new ResponseCallback<List<ChannelCategory>>() {
            @Override
            public void onSuccess(List<ChannelCategory> result) {
                showChannels(result);
            }

            public void showChannels(List<ChannelCategory> result) {
                // Hides the activity's main spinner once categories have arrived. This relies on
                // the fragment still being attached to an activity.
                getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
                // Must come before the adapter is created, because getCount, getPageTitle and
                // createFragment all read this field.
                channels = result;
                ChannelsPagerAdapter adapter = new ChannelsPagerAdapter(getChildFragmentManager());

                viewPager.setAdapter(adapter);
                tabIndicator.setViewPager(viewPager);
                tabIndicator.populateTabs();

                // In RTL the category count is passed; ViewPager clamps it to the last page, which
                // createFragment maps back to the first category. With 3 categories, 3 is clamped
                // to page 2, which shows category 0.
                if (DeviceHelper.isRtl()) {
                    selectTab(result.size());
                } else {
                    // In LTR the first category of type ALL becomes the starting tab, for example
                    // [News, All, Sports] selects tab 1. If no ALL category exists, the loop falls
                    // through to tab 0.
                    for (int i = 0; i < result.size(); i++) {
                        if (result.get(i).getType() == ChannelListType.ALL) {
                            selectTab(i);
                            return;
                        }
                    }
                    selectTab(0);
                }
            }
        }).execute();
    }

    /**
     * Page count and tab titles come straight from channels in list order. Only createFragment
     * reverses the order for RTL.
     */
    public class ChannelsPagerAdapter extends AbstractFragmentPagerAdapter implements TabPageIndicator.TabAdapter {
        public ChannelsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            // The edge flags describe the page's visual place in the pager and are recomputed
            // after the RTL index flip. With 4 categories in RTL, position 0 maps to index 3 with
            // isMostLeft true, and position 3 maps to index 0 with isMostRight true.
            boolean isMostLeft = position == 0;
            boolean isMostRight = position == (getCount() - 1);
            if (DeviceHelper.isRtl()) {
                position = (getCount() - 1) - position;
                isMostLeft = position == (getCount() - 1);
                isMostRight = position == 0;
            }

            ChannelsFragment f = new ChannelsFragment();
            Bundle args = new Bundle();
            // The page receives the category id, the mapped list index and the two edge flags as
            // arguments.
            args.putLong("CATEGORY_ID", channels.get(position).getId());
            args.putInt("POSITION", position);
            args.putBoolean("IS_MOST_LEFT", isMostLeft);
            args.putBoolean("IS_MOST_RIGHT", isMostRight);
            f.setArguments(args);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return channels.get(position).getName();
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public View createTabView(int position, final ViewGroup container, final LayoutInflater inflater) {
            // Builds each tab from its title and starts it in the unselected theme; updateTabState
            // later restyles it.
            TextView tabView = (TextView) inflater.inflate(R.layout.layout_my_tv_menu_item, container, false);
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
            // Focus takes priority over selection, so a focused tab always uses the focus colors.
            // Unfocused tabs then show selected or deselected colors.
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

    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        return false;
    }
}
