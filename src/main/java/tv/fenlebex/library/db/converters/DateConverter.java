/*
 * Converts between epoch-millisecond Long timestamps and Date objects, passing null through
 * unchanged in both directions.
 */
package tv.fenlebex.library.db.converters;

import java.util.Date;

public class DateConverter {

    public Date toDate(Long timestamp) {

        return timestamp == null ? null : new Date(timestamp);
    }

    public Long toTimestamp(Date date) {

        return date == null ? null : date.getTime();

    }
}
