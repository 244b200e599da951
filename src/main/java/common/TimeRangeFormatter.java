package common;

import java.util.Date;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

/**
 * Formats a start-end time range after a date caption, e.g. "Today 20:15 - 21:00".
 */
public class TimeRangeFormatter {

    public static String format(String dateCaption, Date start, Date end) {
        return dateCaption + " " + LocalizationManager.getInstance().formatShortDate(start) + " - "
                + LocalizationManager.getInstance().formatShortDate(end);
    }
}
