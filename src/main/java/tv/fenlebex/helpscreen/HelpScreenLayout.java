package tv.fenlebex.helpscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.helpscreen.listener.OnDismissListener;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Full-screen overlay that walks the user through a screen's help items one tooltip at a time.
 * The screen queues item ids (setHelpItems) and reports where each item points (showHelp), in any
 * order; the first queued item is shown as soon as its target is known. Any key or tap moves to the
 * next item and BACK skips the rest. The overlay starts hidden and hides again after the last item.
 * Each item shows once per installation: an id shown before (preference HELP_SCREEN_SHOWN_<id>)
 * is left out when queued again.
 */
public class HelpScreenLayout extends RelativeLayout {

    /**
     * Picks help items by id.
     */
    public interface HelpItemFilter {
        boolean accept(int helpId);
    }

    /**
     * Help items grouped by screen, each group by its range of ids.
     */
    public enum HelpItem implements HelpItemFilter {
        // the what's on grid of My TV
        WHATSON(200, 299),
        // the video-on-demand grid
        VIDEO(300, 399);

        private final int firstId;
        private final int lastId;

        HelpItem(int firstId, int lastId) {
            this.firstId = firstId;
            this.lastId = lastId;
        }

        @Override
        public boolean accept(int helpId) {
            return helpId >= firstId && helpId <= lastId;
        }
    }

    /**
     * Told when the overlay closes, whether after the last item or skipped.
     */
    public interface OnCloseHelpListener {
        void onCloseHelp();
    }

    /**
     * Ids still to show, in order.
     */
    private final List<Integer> helpItems = new ArrayList<Integer>();
    private final SparseArray<HelpTarget> targets = new SparseArray<HelpTarget>();
    private HelpView currentView;
    private int currentHelpId;
    /**
     * The view that had focus before the overlay took it; it gets focus back on close.
     */
    private View focusBeforeHelp;
    private OnDismissListener dismissListener;
    private OnCloseHelpListener closeHelpListener;

    public HelpScreenLayout(Context context) {
        super(context);
        init();
    }

    public HelpScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpScreenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setVisibility(View.GONE);
        setFocusable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextItem();
            }
        });
    }

    /**
     * Records where the tooltip of helpId points. A later call for the same id replaces the target.
     */
    public void showHelp(int helpId, HelpTarget target) {
        targets.put(helpId, target);
        showPending();
    }

    /**
     * Replaces the queue with the given ids not shown before; a tooltip still showing is dropped.
     */
    public void setHelpItems(List<Integer> helpItems) {
        this.helpItems.clear();
        for (Integer helpId : helpItems) {
            if (!SharedPreferenceStore.create().getBoolean(shownKey(helpId), getContext())) {
                this.helpItems.add(helpId);
            }
        }
        hideOverlay();
        showPending();
    }

    /**
     * True while a tooltip shows or items are queued.
     */
    public boolean isActive() {
        return currentView != null || !helpItems.isEmpty();
    }

    /**
     * True when the shown or a queued item passes the filter.
     */
    public boolean dispatchItem(HelpItemFilter itemFilter) {
        if (currentView != null && itemFilter.accept(currentHelpId)) {
            return true;
        }
        for (Integer helpId : helpItems) {
            if (itemFilter.accept(helpId)) {
                return true;
            }
        }
        return false;
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setOnCloseHelpListener(OnCloseHelpListener closeHelpListener) {
        this.closeHelpListener = closeHelpListener;
    }

    /**
     * Receives every key while help shows, both down and up; only the down event acts. BACK skips
     * the remaining items, any other key shows the next one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hide();
            } else {
                showNextItem();
            }
        }
        return true;
    }

    /**
     * Drops the queue and closes the overlay; the listeners hear of it only if it was showing.
     */
    public void hide() {
        helpItems.clear();
        close();
    }

    /**
     * Queued items whose target never came are skipped once the user moves on.
     */
    private void showNextItem() {
        removeCurrentView();
        while (!helpItems.isEmpty() && targets.get(helpItems.get(0)) == null) {
            helpItems.remove(0);
        }
        if (helpItems.isEmpty()) {
            close();
        } else {
            showPending();
        }
    }

    /**
     * Shows the first queued item once its target is known.
     */
    private void showPending() {
        if (currentView == null && !helpItems.isEmpty()) {
            HelpTarget target = targets.get(helpItems.get(0));
            if (target != null) {
                currentHelpId = helpItems.remove(0);
                SharedPreferenceStore.create().putBoolean(true, shownKey(currentHelpId), getContext());
                currentView = new HelpView(getContext(), currentHelpId, target, MessageKey.BEETV_HELP_INSTRUCTIONS);
                addView(currentView);
                if (getVisibility() != View.VISIBLE) {
                    focusBeforeHelp = getRootView().findFocus();
                    setVisibility(View.VISIBLE);
                }
                requestFocus();
            }
        }
    }

    private static String shownKey(int helpId) {
        return PreferenceKey.HELP_SCREEN_SHOWN + "_" + helpId;
    }

    private void removeCurrentView() {
        if (currentView != null) {
            removeView(currentView);
            currentView = null;
        }
    }

    /**
     * Hides the overlay and gives the focus back. False when it was not showing.
     */
    private boolean hideOverlay() {
        removeCurrentView();
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        setVisibility(View.GONE);
        if (focusBeforeHelp != null) {
            focusBeforeHelp.requestFocus();
            focusBeforeHelp = null;
        }
        return true;
    }

    private void close() {
        if (hideOverlay()) {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            if (closeHelpListener != null) {
                closeHelpListener.onCloseHelp();
            }
        }
    }
}
