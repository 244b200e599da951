/*
 * Settings row for picking a date, holding the starting date and the listener to notify.
 */
package tv.fenlebex.settings.rows;

import java.util.Date;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.settings.callbacks.value.DateListener;
import tv.fenlebex.utils.localization.MessageKey;

public class DateRow extends SettingsRow {
    private Date date;
    private DateListener dateListener;

    public DateRow(MessageKey labelKey, Date _date, DateListener _dateListener) {
        super(labelKey, RowType.DATE_SELECT);
        // A null date is replaced with Clock.now(), so the row then starts at the current time.
        if (_date != null) {
            date = _date;
        } else {
            date = Clock.now();
        }
        dateListener = _dateListener;
    }

    public Date getDate() {
        return date;
    }

    public DateListener getDateListener() {
        return dateListener;
    }
}
