/*
 * Sets the reminder button's enabled state and icon from a list of reminders: it is enabled, with
 * the enabled icon, when at least one reminder has not expired, and disabled otherwise. Both
 * constructors pass a null list, so a new button starts disabled.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Reminder button of the info bar, enabled while the user has reminders for programs that have
 * not started yet.
 */
public class ChannelInfoBarReminderIconLayout extends FlippableImageView {

    public ChannelInfoBarReminderIconLayout(Context context) {
        super(context);
        setReminders(null);
    }

    public ChannelInfoBarReminderIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setReminders(null);
    }

    public void setReminders(List<Reminder> reminders) {
        // The scan stops at the first unexpired reminder; a null or empty list, or one whose
        // reminders have all expired, leaves upcoming false.
        boolean upcoming = false;
        if (reminders != null) {
            for (Reminder reminder : reminders) {
                if (!reminder.isExpired()) {
                    upcoming = true;
                    break;
                }
            }
        }
        setEnabled(upcoming);
        ThemeHelper.applyTheme(this, ThemeConfig.create().setImageRes(
                upcoming ? R.drawable.icon_reminder_enabled : R.drawable.icon_reminder_disabled));
    }

    public void updateLayoutDirection() {
        setFlipped(DeviceHelper.isRtl());
    }
}
