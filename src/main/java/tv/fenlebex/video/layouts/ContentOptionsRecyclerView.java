/*
 * Turns D-pad and remote keys into one-step focus moves across the items of a RecyclerView, plus
 * select, item and reset events sent to an ItemCallback. dispatchKeyEvent lets only the five
 * handled keys through, each to onKeyDown. onKeyDown updates the shared focusedIndex, posts the
 * focus request to the main-thread handler and scrolls one item ahead. onFocusChange uses the same
 * index to hand focus to the first visible item whenever the view itself gains focus. A
 * RectCallback registered through setOnSizeChangedListener fires once: right away if a size is
 * already known, otherwise on the next size change.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;

public class ContentOptionsRecyclerView extends RecyclerView implements View.OnFocusChangeListener {

    /**
     * Last focused child and its adapter position, shared by key handling and onFocusChange;
     * focusedIndex is also read by the posted runnables at the moment they run.
     */
    private View focusedView;
    private int focusedIndex;
    private Handler handler;
    private RectCallback sizeCallback;
    /**
     * Size from the last onSizeChanged; it stays 0 until the first layout, which is how
     * setOnSizeChangedListener tells whether a size is known.
     */
    private int width = 0;
    private int height = 0;

    public ContentOptionsRecyclerView(Context context) {
        super(context);
        init();
    }

    public ContentOptionsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentOptionsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnSizeChangedListener(RectCallback listener) {
        sizeCallback = listener;
        // With a size already known, the callback fires at once with -1 for the old size and is
        // then dropped, so each registration is delivered at most once.
        if (width != 0 && height != 0 && sizeCallback != null) {
            sizeCallback.onRect(width, height, -1, -1);
            sizeCallback = null;
        }
    }

    /**
     * Receives onIndex on Enter, onItem on key 2031 and onReset on up; it may stay null, in which
     * case those keys are still consumed.
     */
    ItemCallback keyEventListener;

    public void setOnKeyEventPressed(ItemCallback keyEventPressed) {
        keyEventListener = keyEventPressed;
    }

    private void init() {
        setOnFocusChangeListener(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int remappedKeyCode = RemoteKeyHandler.handleKey(keyCode);
        // Keys outside this set return false without reaching super or the children. For the
        // handled keys, only ACTION_DOWN runs onKeyDown and every other action is consumed.
        // onKeyDown gets the raw key code and remaps it again.
        if (remappedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT || remappedKeyCode == KeyEvent.KEYCODE_DPAD_LEFT || remappedKeyCode == KeyEvent.KEYCODE_ENTER || remappedKeyCode == 2031 || remappedKeyCode == KeyEvent.KEYCODE_DPAD_UP)
            return event.getAction() == KeyEvent.ACTION_DOWN ? onKeyDown(keyCode, event) : true;
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int remappedKeyCode = RemoteKeyHandler.handleKey(keyCode);
        if (remappedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT || remappedKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (getAdapter() == null)
                    return false;
                // fwd is true for right in a left-to-right layout and for left in a right-to-left layout.
                boolean fwd = (remappedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) != DeviceHelper.isRtl();
                boolean moveOnLastItem = false;
                if (getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedIndex = getChildAdapterPosition(focusedView);
                    // A forward step is checked against the last adapter position; e.g. with 5
                    // items and index 4 focused, a forward key is swallowed.
                    moveOnLastItem = focusedIndex == getAdapter().getItemCount() - 1;
                }
                if (focusedIndex <= 0 && !fwd)
                    return true;
                if (moveOnLastItem && fwd)
                    return true;
                // focusedIndex keeps its last value when getFocusedChild() returns null, so the step starts from
                // the previously stored index.
                focusedIndex += fwd ? 1 : -1;
                handler.removeCallbacks(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = getLayoutManager().findViewByPosition(focusedIndex);
                        if (view != null)
                            view.requestFocus();
                    }
                });
                // The neighbour one step further in the direction of travel is passed to smoothScrollToPosition() only
                // when that index exists.
                if (fwd) {
                    // E.g. with 5 items, focus on 2 and right pressed in a left-to-right layout,
                    // focusedIndex becomes 3, focus is posted to 3 and the list scrolls to 4. From
                    // 3, the new index 4 has no further neighbour, so there is no scroll.
                    if (focusedIndex < getAdapter().getItemCount() - 1)
                        smoothScrollToPosition(focusedIndex + 1);
                } else {
                    if (focusedIndex > 0)
                        smoothScrollToPosition(focusedIndex - 1);
                }
            }
            // Left and right are consumed for every action, even when focus cannot move.
            return true;
        } else if (remappedKeyCode == KeyEvent.KEYCODE_ENTER) {
            if (keyEventListener != null && getLayoutManager().getFocusedChild() != null) {
                focusedView = getLayoutManager().getFocusedChild();
                focusedIndex = getChildAdapterPosition(focusedView);
                keyEventListener.onIndex(focusedIndex);
            }
            return true;
        } else if (remappedKeyCode == 2031) {
            // app-specific remote key
            if (keyEventListener != null && getLayoutManager().getFocusedChild() != null) {
                focusedView = getLayoutManager().getFocusedChild();
                focusedIndex = getChildAdapterPosition(focusedView);
                keyEventListener.onItem(focusedView, focusedIndex);
            }
            return true;
        } else if (remappedKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (keyEventListener != null)
                keyEventListener.onReset();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored so that a listener registered later can be answered at once.
        width = w;
        height = h;
        if (sizeCallback != null) {
            sizeCallback.onRect(w, h, oldw, oldh);
            sizeCallback = null;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus)
            return;
        // Requires a LinearLayoutManager; any other layout manager fails this cast.
        focusedIndex = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        // Posting lets the current focus change finish before focus moves to the child at index
        // findFirstVisibleItemPosition().
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = getLayoutManager().findViewByPosition(focusedIndex);
                if (view != null)
                    view.requestFocus();
            }
        });
    }
}
