package tv.fenlebex.library.core;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The app's one source of the current time and of the day arithmetic built on it. Days are
 * calendar days in the device's time zone.
 */
public final class Clock {

    private Clock() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Date now() {
        return new Date(currentTimeMillis());
    }

    public static LocalDate today() {
        return new LocalDate(currentTimeMillis());
    }

    /**
     * Midnight at the start of the current day.
     */
    public static Date getToday() {
        return getStartOfDay(now());
    }

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adds amount units of the Calendar field (Calendar.SECOND, Calendar.DAY_OF_MONTH ...) to a
     * copy of date; a negative amount goes back.
     */
    public static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Calendar days from the day of from to the day of to, negative when to lies before from. The
     * time of day does not count: 23:59 and 00:01 of the next day are 1 day apart.
     */
    public static int daysBetween(Date from, Date to) {
        return Days.daysBetween(new LocalDate(from), new LocalDate(to)).getDays();
    }
}
