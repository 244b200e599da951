/*
 * Draws a horizontally scrolling strip of tabs for a ViewPager, where each tab view comes from the
 * pager's adapter, which must also implement TabPageIndicatorAdapter. Page selections from the
 * pager flow through onPageSelected into setCurrentItem. setCurrentItem moves the selected state
 * between tab views through updateTabState and posts a scroll that centres the chosen tab, while
 * tab clicks go back to the pager. In right-to-left mode indexes are mirrored as count - 1 -
 * index, so one helper converts in both directions. setViewPager must come before rebuildTabs,
 * which is the only place tabs are created, and click and width overrides take effect only at the
 * next rebuild.
 */
package tv.fenlebex.vod.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.widgets.ViewPagerIndicator.PageIndicator;

public class CustomTabPageIndicator extends HorizontalScrollView implements PageIndicator {

    /**
     * Supplied by the ViewPager's adapter: createTabView builds one tab per page index, and
     * updateTabState restyles a tab whenever its selected or focused state changes.
     */
    public interface TabPageIndicatorAdapter {
        View createTabView(int index, ViewGroup parent, LayoutInflater inflater);

        void updateTabState(View tabView, boolean selected, boolean isFocused, int position);
    }

    private ViewPager viewPager;
    private TabPageIndicatorAdapter adapter;
    private final LinearLayout tabContainer;
    /**
     * Child index of the tab styled as selected; setCurrentItem stores the mirrored position here,
     * so in RTL this is a child index, not a pager position.
     */
    private int currentIndex;

    private LayoutInflater inflater;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Pending centring scroll, kept so a newer request or a detach can cancel it and a reattach
     * can post it again.
     */
    private Runnable scrollRunnable;

    private View.OnClickListener customClickListener;
    /**
     * Both index fields default to 0, but the overrides apply only once a listener is set or a
     * positive width is given.
     */
    private int customClickIndex;
    private int customWidth;
    private int customWidthIndex;

    /**
     * Handles clicks on ordinary tabs: in RTL the pager's current item is mirrored so both values
     * are child indexes, and the clicked child is mirrored back before it goes to the pager. With
     * 5 tabs in RTL, pager item 1 compares as child 3, and clicking child 0 sets pager item 4.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // Convert logical current index to display index if RTL
            int logicalCurrentIndex = viewPager.getCurrentItem();
            int logicalClickedIndex = tabContainer.indexOfChild(clickedView);
            
            if (DeviceHelper.isRtl()) {
                // Convert logical to display coordinates for comparison
                logicalCurrentIndex = tabContainer.getChildCount() - 1 - logicalCurrentIndex;
                
                // A view outside the container gives -1, and in RTL such a click is ignored.
                if (logicalClickedIndex < 0) {
                    return;
                }
            }
            
            // Only process if this is a different tab than current
            if (logicalCurrentIndex != logicalClickedIndex) {
                // No animation; the pager's own onPageSelected callback then reaches this
                // indicator and restyles the tabs.
                viewPager.setCurrentItem(toDisplayIndex(logicalClickedIndex), false);
                clickedView.requestFocus(); // Ensure focus follows the click
            }
        }
    };

    /**
     * Restyles a tab whenever it gains or loses focus, taking its selected flag from currentIndex.
     */
    private final View.OnFocusChangeListener tabFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View tabView, boolean hasFocus) {
            int tabIndex = tabContainer.indexOfChild(tabView);
            boolean isActive = tabIndex == currentIndex;
            adapter.updateTabState(tabView, isActive, hasFocus, tabIndex);
        }
    };

    public CustomTabPageIndicator(Context context) {
        this(context, null);
    }

    public CustomTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);

        inflater = LayoutInflater.from(getContext());
        tabContainer = new LinearLayout(context);
        // All tabs live in this single row; its wrap-content width lets it grow wider than the
        // scroll view so there is something to scroll.
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Gives the tab at this child index its own click listener instead of the pager-switching one;
     * addTab is the only reader, so this must be set before rebuildTabs.
     */
    @SuppressWarnings("SameParameterValue")
    public void setTabClickListener(int index, View.OnClickListener listener) {
        customClickIndex = index;
        customClickListener = listener;
    }

    /**
     * Only records a fixed pixel width for the tab at this index; like the click override it is
     * applied when addTab builds tabs, so a rebuildTabs call is needed to see it, and a width of
     * zero or less falls back to wrap content.
     */
    public void dispatchPageChange(int index, int width) {
        customWidthIndex = index;
        customWidth = width;
    }

    /**
     * Expects a valid child index; getChildAt returns null outside the range and the call then
     * fails.
     */
    public void focusTab(int index){
        tabContainer.getChildAt(index).requestFocus();
    }

    /**
     * setCurrentItem mirrors its argument again, so the two mirrorings cancel and the stored child
     * is restyled as selected and scrolled to once more.
     */
    public void restoreCurrentItem() {
        setCurrentItem(toDisplayIndex(currentIndex));
    }

    /**
     * Posted rather than run at once so the tab has been laid out and getLeft and getWidth hold
     * real values; any earlier pending scroll is cancelled first, so only the newest target runs.
     */
    private void scrollToTab(int displayIndex) {
        final View tab = tabContainer.getChildAt(displayIndex);
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Centres the tab: with tab left 600, view width 1000 and tab width 200, the
                // target is 600 - (1000 - 200) / 2 = 200.
                int scrollPos = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                // Cleared once done so a reattach does not replay a finished scroll.
                scrollRunnable = null;
            }
        };

        post(scrollRunnable);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scroll that was pending at detach, or posted while detached, is posted again here.
        if (scrollRunnable != null) {
            post(scrollRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps a pending scroll from running while off screen; the reference stays so
        // onAttachedToWindow can post it again.
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
    }

    /**
     * Builds the tab for one page index and appends it, so tabs must be added in index order for
     * the child index to equal the page index.
     */
    private void addTab(int index) {
        final View tabView = adapter.createTabView(index, tabContainer, inflater);

        tabView.setFocusable(true);

        // In restricted mode tabs also take focus in touch mode, so a touch focuses the tab and
        // tabFocusListener restyles it.
        if (DeviceHelper.isRestricted()) {
            tabView.setFocusableInTouchMode(true);
        }

        if (index == customClickIndex && customClickListener != null) {
            tabView.setOnClickListener(customClickListener);
        } else {
            tabView.setOnClickListener(tabClickListener);
        }

        tabView.setOnFocusChangeListener(tabFocusListener);

        // Weight 0 keeps tabs from stretching to fill the row, and each tab matches the
        // container's height.
        LinearLayout.LayoutParams params = index == customWidthIndex && customWidth > 0
                ? new LinearLayout.LayoutParams(customWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
        tabContainer.addView(tabView, params);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
        // Scroll callbacks are forwarded with the pager's own positions, unmirrored.
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPx);
        }
    }

    @Override
    public void onPageSelected(int displayIndex) {
        // displayIndex is the pager position; the listener receives the mirrored value in RTL, so
        // with 4 pages, page 0 arrives as 3.
        setCurrentItem(displayIndex);

        if (pageChangeListener != null) {
            int logicalIndex = toDisplayIndex(displayIndex);
            pageChangeListener.onPageSelected(logicalIndex);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @SuppressWarnings("unused")
    public void setViewPager(ViewPager view, int initialPosition) {
        // Binds first because setCurrentItem throws when no pager is bound; with no tabs built
        // yet, setCurrentItem only returns early.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing; a new pager replaces the old one as the source of
        // page events.
        if (viewPager == view) {
            return;
        }

        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }

        viewPager = view;
        // The listener is registered before the adapter checks, so if either check throws, the
        // pager stays bound and keeps calling this indicator.
        viewPager.addOnPageChangeListener(this);

        PagerAdapter pagerAdapter = view.getAdapter();
        if (pagerAdapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        // The adapter must be both a PagerAdapter and a TabPageIndicatorAdapter, since tabs are
        // counted through the first and built and restyled through the second.
        if (!(pagerAdapter instanceof TabPageIndicatorAdapter)) {
            throw new IllegalStateException("ViewPager is not instance of TabPageIndicatorAdapter.");
        }

        this.adapter = (TabPageIndicatorAdapter) pagerAdapter;
    }

    /**
     * Drops every tab, recreates one per adapter page, then restores the selected and focused
     * tabs; needs setViewPager first.
     */
    public void rebuildTabs() {
        // -1 when no tab holds focus; read before the views are removed.
        int focusedIndex = tabContainer.indexOfChild(tabContainer.getFocusedChild());
        tabContainer.removeAllViews();

        PagerAdapter pagerAdapter = viewPager.getAdapter();
        // Read after the old tabs are gone, so this is the new page count, the same number of tabs
        // the loop adds.
        int oldSize = pagerAdapter.getCount();

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            addTab(i);
        }

        // Clamps the selection when the list shrank: 6 tabs with child 5 selected, rebuilt as 3,
        // select child 2; with 0 pages it becomes -1 and setCurrentItem returns early.
        if (currentIndex >= oldSize) {
            currentIndex = oldSize - 1;
        }

        // Mirrored here because setCurrentItem mirrors again, which leaves the clamped child index
        // selected.
        setCurrentItem(toDisplayIndex(currentIndex));

        requestLayout();

        if (focusedIndex != -1) {
            // Focus returns to the same child index, clamped to the last tab.
            if (focusedIndex >= oldSize)
                focusedIndex = oldSize - 1;
            tabContainer.getChildAt(focusedIndex).requestFocus();
        }
    }

    /**
     * Takes a pager position; in RTL it is mirrored to a child index, so with 4 tabs position 0
     * selects child 3. Throws before a pager is bound and does nothing while there are no tabs.
     */
    public void setCurrentItem(int displayPosition) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }

        if (tabContainer.getChildCount() == 0) {
            return;
        }

        int logicalPosition = toDisplayIndex(displayPosition);

        int previous = currentIndex;
        currentIndex = logicalPosition;

        // previous can be out of range after a rebuild; getChildAt then returns null and that tab
        // is skipped.
        View prevTab = tabContainer.getChildAt(previous);
        if (prevTab != null) {
            adapter.updateTabState(prevTab, false, false, previous);
        }

        View newTab = tabContainer.getChildAt(logicalPosition);
        // Passes the new tab's current focus flag rather than forcing one.
        adapter.updateTabState(newTab, true, newTab.hasFocus(), logicalPosition);

        scrollToTab(logicalPosition);
    }

    /**
     * Mirrors in RTL and returns the input otherwise; applied twice it gives back the input, so it
     * serves both directions: with 5 tabs, 1 becomes 3 and 3 becomes 1.
     */
    private int toDisplayIndex(int logicalIndex) {
        return DeviceHelper.isRtl() ? tabContainer.getChildCount() - 1 - logicalIndex : logicalIndex;
    }
}
