package tv.fenlebex.video.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.fenlebex.library.managers.media.api.TimeshiftHistory;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.VodInfoOverlay;

/**
 * Offers to resume the program the user left on this channel, at the position saved in the
 * timeshift history: it shows the program title and that position.
 */
public class ResumeTimeshiftLayout extends TextView {

    private TimeshiftHistory timeshiftHistory;

    public ResumeTimeshiftLayout(Context context) {
        super(context);
        init();
    }

    public ResumeTimeshiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ThemeHelper.applyTheme(this, ThemeConfig.create().setTextColor("color-text").setBackgroundColor("color-player"));
        setVisibility(View.GONE);
    }

    public void show(TimeshiftHistory history) {
        timeshiftHistory = history;
        setText(history.getProgramTitle() + "  " + VodInfoOverlay.formatDuration((int) history.getPosition()));
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isDisplayed() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * The history last shown, kept after the prompt is hidden.
     */
    public TimeshiftHistory getTimeshiftHistory() {
        return timeshiftHistory;
    }
}
