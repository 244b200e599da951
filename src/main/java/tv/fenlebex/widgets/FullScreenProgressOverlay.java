/*
 * A full-screen dimmed overlay that blocks touches and shows either a progress spinner or a
 * rounded panel with a localized message. showProgress turns it on with the spinner. showSaved,
 * showRemoved and showMessage swap to the message panel and schedule an automatic hide on a
 * main-thread handler. hide turns everything off and cancels that pending hide, and since each new
 * schedule removes the previous one, at most one hide is pending.
 */
package tv.fenlebex.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class FullScreenProgressOverlay extends RelativeLayout {

    private static final String TAG = FullScreenProgressOverlay.class.getSimpleName();

    private TextView messageView;
    private ProgressBar progressBar;
    private LinearLayout doneLayout;
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public FullScreenProgressOverlay(Context context) {
        super(context);
        initView();
    }

    public FullScreenProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FullScreenProgressOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_full_screen_progress_overlay, this, true);

        messageView = (TextView) findViewById(R.id.action_overlay_text);
        doneLayout = (LinearLayout) findViewById(R.id.action_overlay_done_layout);
        progressBar = (ProgressBar) findViewById(R.id.action_overlay_progress);

        // The panel's icon is set once here; showMessage changes only the text.
        ThemeHelper.applyThemeToChild(this, R.id.action_icon, ThemeConfig.create()
            .setImageRes(R.drawable.icon_saved));

        final int cornerRadius = getResources().getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemeHelper.resolveColor("color-deselected"));
        // GradientDrawable takes four x/y radius pairs, one per corner, so eight equal values
        // round every corner alike.
        drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
            cornerRadius, cornerRadius, cornerRadius, cornerRadius});

        // The message starts as the saved text; showMessage replaces it.
        ThemeHelper.applyTheme(messageView, ThemeConfig.create()
            .setText(MessageKey.BEETV_CONTENT_OPTION_SAVED)
            .setTextColor("color-text")
            .setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyBackgroundDrawable(doneLayout, drawable);
        // Dims the whole screen behind the panel.
        ThemeHelper.applyTheme(this, ThemeConfig.create()
            .setBackgroundColor("color-background-transparent-dark"));
    }

    /**
     * Views beneath the overlay therefore get no touches while it is visible.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // swallow all touch events
        return true;
    }

    public void showProgress() {
        // Acts only when hidden: if the message panel is already up, that panel and its pending
        // hide stay as they are.
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            doneLayout.setVisibility(GONE);
        }
    }

    public void showSaved() {
        showMessage(MessageKey.BEETV_CONTENT_OPTION_SAVED);
    }

    public void showRemoved() {
        showMessage(MessageKey.BEETV_CONTENT_OPTION_REMOVED);
    }

    /**
     * Any localized key works; the panel shows it and hides by itself shortly after.
     */
    public void showMessage(MessageKey message) {
        ThemeHelper.applyTheme(messageView, ThemeConfig.create()
            .setText(message));
        showDoneThenHide();
    }

    /**
     * Each call replaces any pending hide, so the overlay hides 1250 ms after the latest message.
     */
    private void showDoneThenHide() {
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
        }
        // The panel and spinner are swapped even when the overlay was already visible, so a
        // message can follow showProgress.
        doneLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 1250);
    }

    /**
     * Also cancels a pending timed hide, so it cannot fire later and close a new showProgress.
     */
    public void hide() {
        hideHandler.removeCallbacks(hideRunnable);
        if (this.getVisibility() == VISIBLE) {
            this.setVisibility(GONE);
            doneLayout.setVisibility(GONE);
            progressBar.setVisibility(GONE);
        }
    }
}
