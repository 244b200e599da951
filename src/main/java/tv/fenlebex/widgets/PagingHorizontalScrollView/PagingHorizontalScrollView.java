/*
 * Lays out adapter-supplied item views in a row inside a horizontal scroller and keeps one
 * selected item centred. rebuildItems creates the views inside a single LinearLayout child; on the
 * first pre-draw each item's width is set from the view width and the number of items per
 * viewport, and side padding lets the first and last items reach the centre. The selection changes
 * through setCurrentItem when a D-pad key is pressed, an item is clicked or a touch gesture ends.
 * setCurrentItem updates adapter state on the old and new views, scrolls the new one to the
 * centre, then calls onItemShown.
 */
package tv.fenlebex.widgets.PagingHorizontalScrollView;

import app.remote.RemoteKeyHandler;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Shows a horizontally scrolling menu. Items can be added to the menu through a {@link PagingAdapter}.
 */
public class PagingHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener {

    /**
     * Sole child of the scroller, holding one view per adapter position, so a child's index equals
     * its adapter position.
     */
    private LayoutInflater inflater;
    private LinearLayout container;
    /**
     * Must be set through setAdapter before refreshItems, rebuildItems, setCurrentItem or key
     * handling use it; only onFocusChanged checks it for null.
     */
    private PagingAdapter adapter = null;
    /**
     * Zero until the first pre-draw computes it from the view width.
     */
    private int itemWidth = 0;
    /**
     * -1 means no item is selected.
     */
    private int selectedIndex = -1;
    /**
     * Read only in the first pre-draw, so a value set through setNumberOfItemsInViewport affects
     * sizing only if it is set before the view first draws.
     */
    private int itemsInViewport = 1;
    private EpgFocusListener epgFocusListener;

    public PagingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PagingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOnTouchListener(this);
        inflater = LayoutInflater.from(getContext());
        container = new LinearLayout(getContext());
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs once, on the first frame, when the width is known. With width 1000 and 3 items per
        // viewport, itemWidth is 333 and side padding is 500 - 166 = 334, so item 0's centre sits
        // at the view centre when the scroll is 0.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first, so the layout changes below do not run this again on later
                // frames.
                getViewTreeObserver().removeOnPreDrawListener(this);
                int scrollViewWidth = PagingHorizontalScrollView.this.getWidth();
                itemWidth = scrollViewWidth / itemsInViewport;
                int sidePadding = scrollViewWidth / 2 - itemWidth / 2;
                container.setPadding(sidePadding, 0, sidePadding, 0);
                // Sizes only the views that exist at this moment.
                setWidthToItems();
                // A selection made before the first frame is centred again now that item widths
                // are known.
                if (selectedIndex != -1) postScrollToItem(selectedIndex, true, null);
                // Returning false cancels this frame's draw, so the next frame draws with the new
                // padding and sizes.
                return false;
            }
        });
    }

    /**
     * Replacing the adapter rebuilds all item views from it at once.
     */
    public void setAdapter(PagingAdapter adapter) {
        this.adapter = adapter;
        rebuildItems();
    }

    /**
     * Lets the adapter rebind each existing view in place. The returned view is ignored, so the
     * adapter has to update convertView itself, and the count comes from the views, not the
     * adapter.
     */
    public void refreshItems() {
        final int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            adapter.getView(i, container.getChildAt(i), container, inflater);
        }
    }

    public PagingAdapter getAdapter() {
        return adapter;
    }

    /**
     * Discards every item view and creates one per adapter position, each tagged with its
     * position.
     */
    public void rebuildItems() {
        container.removeAllViews();
        final int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            addItemView(i);
        }
        // The views are new, so the selection is made again on them. When the list has shrunk, the
        // selection is clamped to the last item. An empty list or no selection (-1) falls through
        // to the range check in setCurrentItem and leaves nothing selected.
        final int previousIndex = selectedIndex;
        // Reset so that setCurrentItem sees a change even for the same index and finds no previous
        // view to deselect among the new views.
        selectedIndex = -1;
        if (previousIndex >= itemCount) setCurrentItem(itemCount - 1, true);
        else setCurrentItem(previousIndex, true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Reports the selected view's focus state before the base class handles the focus change;
        // with no selection the index is -1 and the view null.
        if (adapter != null) adapter.updateItemState(getSelectedItemIndex(), getSelectedItem(), true, gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Gives every current item the computed width and the full height.
     */
    public void setWidthToItems() {
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void addItemView(int position) {
        View view = adapter.getView(position, null, container, inflater);
        // The tag lets the click listener map a view back to its position.
        view.setTag(new ItemTag(position));
        view.setOnClickListener(itemClickListener);
        container.addView(view);
    }

    public void setRequestEpgFocusListener(EpgFocusListener l) {
        epgFocusListener = l;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key codes pass through RemoteKeyHandler first. Left and right move the selection by one
        // with an animated scroll, and setCurrentItem's range check ignores moves past either end;
        // with nothing selected (-1), right selects item 0. Down is consumed only when a listener
        // is set.
        int remoteKey = RemoteKeyHandler.handleKey(keyCode);
        if (remoteKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
            setCurrentItem(getSelectedItemIndex() + 1, false);
            return true;
        } else if (remoteKey == KeyEvent.KEYCODE_DPAD_LEFT) {
            setCurrentItem(getSelectedItemIndex() - 1, false);
            return true;
        } else if (remoteKey == KeyEvent.KEYCODE_DPAD_DOWN && epgFocusListener != null) {
            epgFocusListener.onEpgFocusRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Indices outside the adapter's range are ignored. For a new index, the old view is deselected
     * through the adapter and the new one is marked selected with the current focus. The new view
     * is then scrolled to the centre, and onItemShown follows. The same index only re-centres.
     */
    public void setCurrentItem(final int selectedIndex, boolean instant) {
        if (selectedIndex < 0 || selectedIndex >= adapter.getCount()) return;
        if (selectedIndex != this.selectedIndex) {
            final View previousView = getSelectedItem();
            if (previousView != null)
            {
                ((ItemTag) previousView.getTag()).deselect();
                adapter.updateItemState(getSelectedItemIndex(), previousView, false, false);
            }
            this.selectedIndex = selectedIndex;
            final View selectedView = container.getChildAt(selectedIndex);
            final ItemTag itemTag = (ItemTag) selectedView.getTag();
            itemTag.select();
            adapter.updateItemState(selectedIndex, selectedView, true, hasFocus());
            postScrollToItem(selectedIndex, instant, new Runnable() {
                @Override
                public void run() {
                    adapter.onItemShown(itemTag.position, selectedView);
                }
            });
        }
        else
        {
            postScrollToItem(selectedIndex, instant, null);
        }
    }

    /**
     * Instant scrolls are posted to run later on the UI thread; animated scrolls start at once.
     */
    private void postScrollToItem(final int position, final boolean instant, Runnable onComplete) {
        if (instant) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollToItemNow(position, instant, onComplete);
                }
            });
        } else scrollToItemNow(position, instant, onComplete);
    }

    private void scrollToItemNow(int position, boolean instant, final Runnable onComplete) {
        View item = container.getChildAt(position);
        // Scroll that centres the item. With view width 1000, item left 1000 and item width 333,
        // scrollX = 1000 - 500 + 166 = 666.
        int scrollX = item.getLeft() - getWidth() / 2 + item.getWidth() / 2;
        // The instant path uses smoothScrollTo, and onComplete runs right after the scroll starts.
        if (instant)
        {
            smoothScrollTo(scrollX, 0);
            if (onComplete != null) onComplete.run();
        }
        else
        {
            // Animates the scrollX property directly, and onComplete runs from onAnimationEnd.
            ObjectAnimator outAnim = ObjectAnimator.ofInt(this, "scrollX", scrollX);
            outAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (onComplete != null) onComplete.run();
                }
                @Override
                public void onAnimationCancel(Animator animator) { }
                @Override
                public void onAnimationRepeat(Animator animator) { }
                @Override
                public void onAnimationStart(Animator animator) { }
            });
            outAnim.start();
        }
    }

    public int getSelectedItemIndex() {
        return selectedIndex;
    }

    public View getSelectedItem() {
        // Null when nothing is selected.
        return (selectedIndex != -1) ? container.getChildAt(selectedIndex) : null;
    }

    /**
     * A click selects the item with an animated scroll.
     */
    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View item) {
            ItemTag itemTag = (ItemTag) item.getTag();
            setCurrentItem(itemTag.position, false);
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // When a gesture ends, the item under the view centre becomes selected. With scroll 666,
        // width 1000, padding 334 and itemWidth 333: (1166 - 334) / 333 = 2.49, truncated to item
        // 2.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (container.getChildCount() > 0) {
                int centerX = getScrollX() + view.getWidth() / 2;
                int startX = container.getPaddingLeft();
                double indexPosition = (double) (centerX - startX) / itemWidth;
                setCurrentItem((int) indexPosition, false);
            }
            // Returning true keeps HorizontalScrollView from handling this up or cancel event
            // itself, so its own fling does not run alongside the snap.
            return true;
        }
        return false;
    }

    public int getNumberOfItemsInViewport() {
        return itemsInViewport;
    }

    public void setNumberOfItemsInViewport(int numberOfItemsInViewport) {
        itemsInViewport = numberOfItemsInViewport;
    }

    /**
     * Per-view tag holding the fixed adapter position of that view.
     */
    private class ItemTag {
        private boolean selected;

        public final int position;

        public ItemTag(int position) {
            this.position = position;
        }

        public void select() { selected = true; }
        public void deselect() { selected = false; }
    }

    /**
     * Lets a host take over focus when down is pressed.
     */
    public static interface EpgFocusListener {
        public void onEpgFocusRequested();
    }
}
