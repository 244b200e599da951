/*
 * Keeps two lists, the running recordings of the current channel and the reminders that have not
 * expired, and rebuilds the rows from both of them together. refresh starts two independent loads.
 * Each load replaces its own list and then calls showRows, so whichever load finishes last leaves
 * both lists on screen. The remindersShown flag decides whether reminder rows follow the recording
 * rows. showCustomReminder and hasPendingReminders read only the last loaded reminders, so their
 * answers depend on a refresh having completed first.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Notifications of the live info bar: the running recordings of the shown channel and, on request,
 * the user's reminders of programs yet to start. A reminder that is due (its program starts soon)
 * can also be shown on its own as a custom reminder, which takes the focus.
 */
public class NotificationsContainerLayout extends LinearLayout {

    private static final String TAG = "NotificationsContainerLayout";

    /**
     * Holds one TextView per row. It is added before customReminder, so in this vertical layout
     * the rows sit above the custom reminder.
     */
    private final LinearLayout rows;
    private final CustomReminderNotificationLayout customReminder;
    private Channel channel;
    /**
     * Starts empty, so rows built before the first load show no recordings. A failed load leaves
     * the previous list in place.
     */
    private List<RecordingItem> recordings = new ArrayList<>();
    /**
     * Reminders of programs that have not started, with their programs.
     */
    private List<Pair<Reminder, Program>> reminders = new ArrayList<>();
    /**
     * When false, which is the initial state, showRows builds recording rows only.
     */
    private boolean remindersShown;

    public NotificationsContainerLayout(Context context) {
        this(context, null);
    }

    public NotificationsContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        customReminder = new CustomReminderNotificationLayout(context);
        addView(customReminder);
    }

    /**
     * Each channel change reloads both lists. With a null channel only the reminders reload, and
     * the previous channel's recordings stay.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        refresh();
    }

    /**
     * Reloads the channel's running recordings and the reminders.
     */
    public void refresh() {
        // Captured in a local so the background call uses the channel current at this moment, even
        // if setChannel runs again before it executes.
        final Channel shown = channel;
        if (shown != null) {
            new AsyncLibraryTask<List<RecordingItem>>(() -> RecordingManager.getInstance().getActiveRecordings(shown.getId()),
                    new ResponseCallback<List<RecordingItem>>() {
                        @Override
                        public void onSuccess(List<RecordingItem> result) {
                            recordings = result;
                            showRows();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // On failure the list is not replaced and the rows are not rebuilt.
                            Logger.error(TAG, error);
                        }
                    }).execute();
        }
        // This load does not depend on the channel, so it runs even when channel is null.
        new AsyncLibraryTask<List<Pair<Reminder, Program>>>(() -> {
            List<Pair<Reminder, Program>> upcoming = new ArrayList<>();
            for (Reminder reminder : ContentCategory.getInstance().getReminders()) {
                // Expired reminders are dropped. The program found for each reminder is paired
                // with it, and showRows and showCustomReminder later read that program's start
                // date and title.
                if (!reminder.isExpired()) {
                    upcoming.add(new Pair<>(reminder, ContentCategory.getInstance().getProgram(reminder.getProgramId())));
                }
            }
            return upcoming;
        }, new ResponseCallback<List<Pair<Reminder, Program>>>() {
            @Override
            public void onSuccess(List<Pair<Reminder, Program>> result) {
                reminders = result;
                showRows();
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.error(TAG, error);
            }
        }).execute();
    }

    /**
     * Rebuilds from the lists already loaded and does not reload them.
     */
    public void showReminders() {
        remindersShown = true;
        showRows();
    }

    public void hideReminders() {
        remindersShown = false;
        showRows();
    }

    public boolean isRemindersShown() {
        return remindersShown;
    }

    /**
     * Runs the same scan as showCustomReminder, so with no reload in between, true here means that
     * call would show a reminder.
     */
    public boolean hasPendingReminders() {
        return getPendingReminder() != null;
    }

    /**
     * Shows the first due reminder with the focus. Returns false when no reminder is due; the
     * listener is told when the shown reminder closes.
     */
    public boolean showCustomReminder(CustomReminderNotificationLayout.OnCloseListener listener) {
        // Takes the first due reminder in load order. If several are due, only that one is shown.
        Pair<Reminder, Program> pending = getPendingReminder();
        if (pending == null) {
            return false;
        }
        // Uses the same text as a reminder row, the formatted start time, two spaces, then the
        // title.
        customReminder.show(LocalizationManager.getInstance().formatTime(pending.second.getStartDate()) + "  "
                + pending.second.getTitle(), listener);
        return true;
    }

    public boolean hasFocusedNotification() {
        // True when this layout or any of its descendants holds the focus, for example the custom
        // reminder after showCustomReminder.
        return hasFocus();
    }

    public void onOverlayShown() {
        setVisibility(View.VISIBLE);
    }

    public void onOverlayHidden() {
        setVisibility(View.GONE);
    }

    public void onFragmentShown() {
        refresh();
    }

    public void onFragmentHidden() {
        // Hiding the fragment clears the reminder rows and hides the custom reminder. The
        // recording rows stay until the next rebuild.
        hideReminders();
        customReminder.setVisibility(View.GONE);
    }

    /**
     * Returns null for an empty list or when no reminder is due.
     */
    private Pair<Reminder, Program> getPendingReminder() {
        for (Pair<Reminder, Program> reminder : reminders) {
            if (reminder.first.isDue()) {
                return reminder;
            }
        }
        return null;
    }

    private void showRows() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        rows.removeAllViews();
        for (RecordingItem recording : recordings) {
            // Recording rows always come first. For example, two recordings and three shown
            // reminders give five rows in that order.
            addRow(LocalizationManager.getInstance().get(MessageKey.BEETV_LIVE_RCORD, String.class) + ": " + recording.getTitle());
        }
        if (remindersShown) {
            for (Pair<Reminder, Program> reminder : reminders) {
                addRow(LocalizationManager.getInstance().formatTime(reminder.second.getStartDate()) + "  " + reminder.second.getTitle());
            }
        }
    }

    private void addRow(String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        ThemeHelper.applyTheme(row, ThemeConfig.create().setTextColor("color-text").setBackgroundColor("color-player"));
        rows.addView(row);
    }
}
