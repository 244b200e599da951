/*
 * A horizontal list that moves focus between program items with remote-control keys instead of the
 * RecyclerView's default key handling. dispatchKeyEvent lets only left, right, enter and key code
 * 2031 through to onKeyDown; all other keys get false. Left/right moves the stored focused
 * position by one, scrolls its neighbour into view and posts a focus request that then reports the
 * index to the selection listener. Enter reports the focused index to the key listener. Key 2031
 * loads that item's Program in the background and passes it to the same listener. focusedView and
 * focusedPosition are shared by all key paths.
 */
package tv.fenlebex.home.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.home.epg.CurrentNextAdapter;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.callbacks.IndexCallback;
import tv.fenlebex.utils.callbacks.ItemCallback;
import tv.fenlebex.utils.callbacks.RectCallback;

public class CurrentNextShowRecyclerView extends RecyclerView {

    /**
     * Zero until the first onSizeChanged, so setOnSizeChangedListener can tell whether a size is
     * already known.
     */
    private int width = 0;
    private int height = 0;

    private RectCallback sizeChangedListener;
    private ItemCallback keyListener;
    private IndexCallback elementSelectedListener;

    /**
     * Refreshed from the layout manager's focused child on each key press; when no child has
     * focus, the value from the previous press is kept.
     */
    private View focusedView;
    private int focusedPosition;

    /**
     * Bound to the main looper, so the posted focus requests run on the UI thread whatever thread
     * built the view.
     */
    private Handler handler;

    public CurrentNextShowRecyclerView(Context context) {
        super(context);
        initHandler();
    }

    public CurrentNextShowRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public CurrentNextShowRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }

    public void setOnSizeChangedListener(RectCallback listener) {
        this.sizeChangedListener = listener;
        // The listener fires at most once: if a size is already known it is called at once with -1
        // as the old width and height and then dropped; otherwise onSizeChanged calls it and drops
        // it.
        if (this.width != 0 && this.height != 0 && this.sizeChangedListener != null) {
            this.sizeChangedListener.onRect(width, height, -1, -1);
            this.sizeChangedListener = null;
        }
    }

    public void setOnKeyEventPressed(ItemCallback listener) {
        this.keyListener = listener;
    }

    public void setOnElementSelectedListener(IndexCallback listener) {
        this.elementSelectedListener = listener;
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int handledKeyCode = RemoteKeyHandler.handleKey(keyCode);
        // Returning false here also skips the RecyclerView's own dispatch, so child views never
        // see these other keys. Both ACTION_DOWN and ACTION_UP are forwarded; onKeyDown checks the
        // action itself.
        if (handledKeyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && handledKeyCode != KeyEvent.KEYCODE_DPAD_LEFT
                && handledKeyCode != KeyEvent.KEYCODE_ENTER
                && handledKeyCode != 2031) {
            return false;
        }
        return onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int handledKeyCode = RemoteKeyHandler.handleKey(keyCode);

        if (handledKeyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || handledKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (getAdapter() == null) return false;

                // In right-to-left layouts the arrows swap, so a left press moves to the next
                // item.
                boolean selectNext = handledKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (DeviceHelper.isRtl()) {
                    selectNext = !selectNext;
                }

                boolean lastPosition = false;

                if (getLayoutManager().getFocusedChild() != null) {
                    focusedView = getLayoutManager().getFocusedChild();
                    focusedPosition = getChildAdapterPosition(focusedView);
                    lastPosition = focusedPosition == getAdapter().getItemCount() - 1;
                }

                // The check also covers NO_POSITION (-1), returned when the focused view is not an
                // adapter child.
                if (focusedPosition <= 0 && !selectNext) {
                    return true; // consume event and do nothing, we're at the first item already
                }

                if (lastPosition && selectNext) {
                    return true; // consume event and do nothing, we're at the last item already
                }

                if (selectNext) {
                    focusedPosition++;
                } else {
                    focusedPosition--;
                }

                // Dropping any still-pending request means several quick presses focus only the
                // final position.
                handler.removeCallbacksAndMessages(null);
                // The request runs after this key press has been handled, so the scroll below has
                // a chance to lay out the target. If the view still is not attached, neither focus
                // nor the listener is applied.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View v = getLayoutManager().findViewByPosition(focusedPosition);
                        if (v != null) {
                            v.requestFocus(); // set focus to ensure this item will be always displayed
                            elementSelectedListener.onIndex(focusedPosition);
                        }
                    }
                });

                // The neighbour beyond the new position goes to scrollToPosition() only if it exists: with 6
                // items, moving right to 4 passes 5, moving to 5 passes nothing.
                if (selectNext) {
                    if (focusedPosition < (getAdapter().getItemCount() - 1)) {
                        scrollToPosition(focusedPosition + 1);
                    }
                } else {
                    if (focusedPosition > 0) {
                        scrollToPosition(focusedPosition - 1);
                    }
                }
            }
            // Up events and presses at either end are consumed too, so the parent never moves
            // focus out of the list.
            return true; // consume left/right event anyway
        }

        if (handledKeyCode == 2031) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyListener != null && getLayoutManager().getFocusedChild() != null) {
                focusedView = getLayoutManager().getFocusedChild();
                focusedPosition = getChildAdapterPosition(focusedView);
                // Copied into a final local because the anonymous classes below capture it, and
                // the focusedPosition field can change before the background load ends.
                final int position = focusedPosition;
                new AsyncLibraryTask<>(new AsyncWork<Program>() {
                    @Override
                    public Program run() throws Exception {
                        // Runs on the AsyncLibraryTask's background thread. The item is looked up
                        // by the position captured on key down.
                        return ContentCategory.getInstance().getProgram(
                                ((CurrentNextAdapter) getAdapter()).getItems().get(position).getId());
                    }
                }, new ResponseCallback<Program>() {

                    @Override
                    public void onSuccess(Program data) {
                        // Called from onPostExecute, so the key listener is invoked on the UI
                        // thread.
                        showProgram(data);
                    }

                    public void showProgram(Program program) {
                        if (program != null) {
                            keyListener.onItem(program, position);
                        }
                    }
                }).execute();
            }
            return true;
        }

        if (handledKeyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyListener != null && getLayoutManager().getFocusedChild() != null) {
                focusedView = getLayoutManager().getFocusedChild();
                focusedPosition = getChildAdapterPosition(focusedView);
                keyListener.onIndex(focusedPosition);
            }
            return true;
        }

        // Only reached when onKeyDown is called directly, since dispatchKeyEvent forwards just the
        // four codes handled above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.width = w;
        this.height = h;

        if (this.sizeChangedListener != null) {
            this.sizeChangedListener.onRect(w, h, oldw, oldh);
            this.sizeChangedListener = null;
        }
    }

    /**
     * Does nothing if the item at that position is not currently laid out.
     */
    public void requestFocusAt(int position) {
        View v = getLayoutManager().findViewByPosition(position);
        if (v != null) {
            v.requestFocus();
        }
    }

}
