/*
 * Shows one tab per page of a bound ViewPager in a horizontally scrolling row and keeps the
 * current page's tab highlighted and centred. setViewPager registers the indicator as the pager's
 * page listener and takes the pager's adapter as a TabAdapter. populateTabs must then build the
 * tabs before setCurrentItem has any effect. Page callbacks are forwarded to an optional outside
 * listener, and under right-to-left layout toDisplayIndex mirrors positions between pager order
 * and tab order.
 */
package tv.fenlebex.widgets.ViewPagerIndicator;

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

/**
 * Container for quickly setting up a tabular display of items with support for paging.
 *
 * In code, call {@link #setViewPager(android.support.v4.view.ViewPager ViewPager)} to bind the
 * indicator to a pager whose adapter implements {@link TabAdapter}.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    /**
     * Holds one tab per pager page, added in pager order.
     */
    private final LinearLayout tabContainer;

    private ViewPager viewPager;
    /**
     * Receives the pager callbacks passed on by this indicator, which occupies the pager's own
     * listener slot.
     */
    private ViewPager.OnPageChangeListener pageListener;
    private TabAdapter adapter;
    /**
     * Index of the highlighted tab within tabContainer, already converted by toDisplayIndex.
     */
    private int selectedIndex;
    /**
     * Kept so that a newer request or detaching can remove it, and so that attaching can post it
     * again.
     */
    private Runnable pendingScroll;
    private LayoutInflater inflater;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        inflater = LayoutInflater.from(getContext());
        tabContainer = new LinearLayout(context);
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Under right-to-left layout the current page is mirrored into tab order, and the
            // clicked tab is mirrored back to a page, with the pager switching without animation.
            // With 5 tabs, page 1 maps to tab 3, and clicking tab 0 sets page 4.
            int selected = viewPager.getCurrentItem();
            int clicked = tabContainer.indexOfChild(view);
            if (DeviceHelper.isRtl()) {
                // Invert the indices if we're in RTL mode.
                selected = tabContainer.getChildCount() - 1 - selected;
                if (clicked < 0) return;
            }
            if (selected != clicked) viewPager.setCurrentItem(toDisplayIndex(clicked), false);
        }
    };

    private final OnFocusChangeListener tabFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            int clicked = tabContainer.indexOfChild(view);
            // The tab is shown as selected only when its index matches selectedIndex.
            adapter.updateTabState(view, clicked == selectedIndex, hasFocus);
        }
    };

    private void scrollToTab(int index) {
        final View tab = tabContainer.getChildAt(index);
        // Only the latest request stays queued, so fast changes produce one scroll.
        if (pendingScroll != null) removeCallbacks(pendingScroll);
        pendingScroll = new Runnable() {
            @Override
            public void run() {
                // Centres the tab. With view width 800, tab left 900 and width 200, scrollX = 900
                // - 300 = 600.
                int scrollX = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
                smoothScrollTo(scrollX, 0);
                pendingScroll = null;
            }
        };
        post(pendingScroll);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scroll still pending is posted again on attach.
        if (pendingScroll != null) post(pendingScroll);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The field keeps its value, so onAttachedToWindow can post the scroll again.
        if (pendingScroll != null) removeCallbacks(pendingScroll);
    }

    private void addTab(int index) {
        View tab = adapter.createTabView(index, tabContainer, inflater);
        tab.setFocusable(true);
        tab.setOnClickListener(tabClickListener);
        tab.setOnFocusChangeListener(tabFocusListener);
        // WRAP_CONTENT with weight 0 lets each tab keep its own width.
        tabContainer.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) pageListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Highlights the tab for the new page, then passes the page to the outside listener after
        // converting it with toDisplayIndex.
        setCurrentItem(position);
        if (pageListener != null) {
            int toDisplay = toDisplayIndex(position);
            pageListener.onPageSelected(toDisplay);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * If no tabs exist yet, the highlight of initialPosition is skipped.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Rebinding the same pager does nothing. The old pager's listener is cleared before the new
     * pager is taken over.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) return;
        if (viewPager != null) viewPager.setOnPageChangeListener(null);
        viewPager = pager;
        viewPager.setOnPageChangeListener(this);
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) throw new IllegalStateException("ViewPager does not have adapter instance.");
        if (!(adapter instanceof TabAdapter)) throw new IllegalStateException("ViewPager is not instance of TabPageIndicatorAdapter.");
        this.adapter = (TabAdapter) adapter;
    }

    /**
     * Rebuilds each tab from the pager's adapter, clamps a selection past the new last tab and
     * highlights it again. With a count of 0, selectedIndex becomes -1 and setCurrentItem returns
     * because there are no tabs.
     */
    public void populateTabs() {
        tabContainer.removeAllViews();
        PagerAdapter viewPagerAdapter = viewPager.getAdapter();
        int cnt = viewPagerAdapter.getCount();
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            addTab(i);
        }
        if (selectedIndex >= cnt) {
            selectedIndex = cnt -1;
        }
        setCurrentItem(toDisplayIndex(selectedIndex));
        requestLayout();
    }

    /**
     * Throws if no pager is bound and does nothing before tabs exist. getChildAt returns null for
     * an old index out of range, such as -1, so nothing is cleared then; the new tab keeps its own
     * focus state and is centred.
     */
    public void setCurrentItem(int position) {
        if (viewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
        if (tabContainer.getChildCount() == 0) return;
        int toDisplay = toDisplayIndex(position);
        int previousIndex = selectedIndex;
        selectedIndex = toDisplay;
        View previousTab = tabContainer.getChildAt(previousIndex);
        if (previousTab != null) {
            adapter.updateTabState(previousTab, false, false);
        }
        View selectedTab = tabContainer.getChildAt(toDisplay);
        adapter.updateTabState(selectedTab, true, selectedTab.hasFocus());
        scrollToTab(toDisplay);
    }

    /**
     * Under right-to-left layout with 5 tabs, 0 becomes 4 and 4 becomes 0; otherwise the index is
     * unchanged. Applying it twice gives back the index.
     */
    public int toDisplayIndex(int index) {
        return DeviceHelper.isRtl() ? tabContainer.getChildCount() - 1 - index : index;
    }

    /**
     * The pager's adapter must implement this to build each page's tab and to restyle a tab when
     * its selection or focus changes.
     */
    public interface TabAdapter {
        public View createTabView(int position, ViewGroup parent, LayoutInflater inflater);
        public void updateTabState(View tabView, boolean isSelected, boolean isFocused);
    }
}
