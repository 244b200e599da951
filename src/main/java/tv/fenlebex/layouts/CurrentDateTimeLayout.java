/*
 * Shows the current date and time and keeps them up to date. The child text views are looked up
 * and themed once inflation finishes, then filled immediately. While the window is visible, a
 * runnable refreshes them every 30 seconds and reschedules itself. Hiding the window cancels that
 * chain. While attached, the view also listens on the event bus for user language changes and
 * refreshes at once, so the text follows the new locale.
 */
package tv.fenlebex.layouts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class CurrentDateTimeLayout extends LinearLayout implements EventListener {

    /**
     * Created with the looper of the constructing thread, which for a view is the UI thread, so
     * updates touch the text views there.
     */
    private Handler handler = new Handler();
    private TextView dateView;
    private TextView hourView;
    private TextView minuteView;

    public CurrentDateTimeLayout(Context context) {
        super(context);
    }

    public CurrentDateTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentDateTimeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain views with these ids; updateTime below would fail on a
        // missing one.
        dateView = (TextView) findViewById(R.id.date);
        hourView = (TextView) findViewById(R.id.time_hour);
        minuteView = (TextView) findViewById(R.id.time_minute);

        ThemeHelper.applyThemeToChild(this, R.id.separator, ThemeConfig.create().setBackgroundColor("color-text"));

        ThemeConfig config = ThemeConfig.create().setTextColor("color-text");
        ThemeHelper.applyTheme(dateView, config);
        ThemeHelper.applyTheme(hourView, config);
        ThemeHelper.applyTheme(minuteView, config);

        updateTime();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Running the runnable directly updates the text now and schedules the next refresh;
        // removeCallbacks drops the pending one, so no updates run while hidden.
        if (visibility == VISIBLE) updateRunnable.run();
        else handler.removeCallbacks(updateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this, true, new EventType[]{EventType.USER_LANGUAGE_CHANGED});
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so language events stop reaching a
        // detached view.
        EventBus.getInstance().unregister(this, EventType.USER_LANGUAGE_CHANGED);
    }

    private void updateTime() {
        // Each line reads Clock.now() separately, so the three texts can straddle a minute
        // boundary by a few milliseconds.
        dateView.setText(LocalizationManager.getInstance().formatDateTime(Clock.now(), false));
        hourView.setText(LocalizationManager.getInstance().formatDate(Clock.now()));
        minuteView.setText(LocalizationManager.getInstance().formatDateTime(Clock.now(), true));
    }

    /**
     * Reschedules itself after every run, so one call starts a refresh every 30 seconds until
     * removeCallbacks stops it.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            handler.postDelayed(updateRunnable, 30 * 1000); // 30 sec
        }
    };

    @Override
    public void onEvent(EventType eventType, Event event) {
        if (eventType == EventType.USER_LANGUAGE_CHANGED) {
            Logger.debug("CurrentDateTimeLayout", "Received user_language_changed, force refresh date and time layout now!");
            updateTime();
        }
    }
}
