package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tv.fenlebex.video.adapters.BaseLoadingAdapter;

/**
 * Sticky-header list that grows at both ends: when its first or last item comes into view it asks
 * the adapter for the previous or next items, and shows the loading view at that end meanwhile.
 * The adapter must also be a StickyListHeadersAdapter.
 */
public class InfiniteStickyHeaderListView extends StickyListHeadersListView implements ItemCountListener {

    private View loadingView;
    private BaseLoadingAdapter adapter;
    /**
     * Ends are only loaded once the first selection is in place, so that scrolling to it loads
     * nothing.
     */
    private boolean endsEnabled;
    private boolean loading;
    private boolean loadingPrevious;
    /**
     * Set when a load at that end brought no items, so it is not asked again.
     */
    private boolean startReached;
    private boolean endReached;

    public InfiniteStickyHeaderListView(Context context) {
        super(context);
        init();
    }

    public InfiniteStickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfiniteStickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                loadEndsInView();
            }
        });
    }

    /**
     * The view is shown over the list while the adapter has not loaded and at the end being
     * loaded.
     */
    public void setLoadingView(View view) {
        if (loadingView != null) {
            removeView(loadingView);
        }
        loadingView = view;
        addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAdapter(BaseLoadingAdapter adapter) {
        this.adapter = adapter;
        endsEnabled = false;
        loading = false;
        startReached = false;
        endReached = false;
        adapter.setListener(this);
        super.setAdapter((StickyListHeadersAdapter) adapter);
        showLoadingView(Gravity.CENTER);
    }

    /**
     * The adapter holds its first items: the list replaces the loading view.
     */
    public void onAdapterLoaded() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The first selection is in place; from now on reaching an end loads more.
     */
    public void onSelectionRestored() {
        endsEnabled = true;
        loadEndsInView();
    }

    public int getSelectedItemPosition() {
        return getWrappedList().getSelectedItemPosition();
    }

    /**
     * Keys go to the focused inner list, so the listener is set there.
     */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        getWrappedList().setOnKeyListener(listener);
    }

    private void loadEndsInView() {
        if (!endsEnabled || loading || adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (!startReached && getFirstVisiblePosition() == 0) {
            loading = true;
            loadingPrevious = true;
            showLoadingView(Gravity.TOP);
            adapter.loadPrevious();
        } else if (!endReached && getLastVisiblePosition() >= adapter.getCount() - 1) {
            loading = true;
            loadingPrevious = false;
            showLoadingView(Gravity.BOTTOM);
            adapter.loadNext();
        }
    }

    /**
     * The sticky list lays out and draws only its list and header, so the loading view is placed
     * here, at the top, bottom or centre its gravity names, and drawn over the list.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            int height = loadingView.getMeasuredHeight();
            int gravity = ((FrameLayout.LayoutParams) loadingView.getLayoutParams()).gravity;
            int y = gravity == Gravity.TOP ? 0 : gravity == Gravity.BOTTOM ? getHeight() - height : (getHeight() - height) / 2;
            loadingView.layout(0, y, loadingView.getMeasuredWidth(), y + height);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            drawChild(canvas, loadingView, getDrawingTime());
        }
    }

    private void showLoadingView(int gravity) {
        if (loadingView != null) {
            ((FrameLayout.LayoutParams) loadingView.getLayoutParams()).gravity = gravity;
            loadingView.setVisibility(View.VISIBLE);
            loadingView.requestLayout();
        }
    }

    /**
     * Items put in front shift every position by count, so the list is moved by as much to keep
     * the same items in view.
     */
    @Override
    public void onItemCountChanged(int count) {
        loading = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (count == 0) {
            if (loadingPrevious) {
                startReached = true;
            } else {
                endReached = true;
            }
        }
        if (count <= 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        View firstChild = getListChildAt(0);
        int top = firstChild != null ? firstChild.getTop() : 0;
        adapter.notifyDataSetChanged();
        if (loadingPrevious) {
            setSelectionFromTop(first + count, top);
        }
    }
}
