/*
 * Computes the first and last instants of days, Sunday-based weeks, months and years with a
 * Calendar in the default time zone and locale. Each public method builds a new Calendar through
 * dayStart, which truncates a time to midnight and shifts it by whole days. weekStart, monthStart
 * and yearStart then move that midnight to the first day of their span, and end adds one span and
 * takes away one millisecond. No state is kept between calls, and the methods without a date
 * argument read the clock on every call.
 */
package syrelor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * SyreLor simple tasks and issue tracking program.
 * Start and end of days, weeks (Sunday based), months and years.
 * An end is the last millisecond of its span.
 */
public class DateUtil {

    /**
     * A null date gives null rather than an exception; otherwise the time is truncated to midnight
     * with no day shift.
     */
    public static Date startOfDay(Date date) {
        return date == null ? null : dayStart(date, 0).getTime();
    }

    public static Date endOfDay(Date date) {
        return date == null ? null : end(dayStart(date, 0), Calendar.DATE);
    }

    public static Date startOfToday() {
        return startOfDay(new Date());
    }

    public static Date endOfToday() {
        return endOfDay(new Date());
    }

    /**
     * The count is negated before the shift, so a negative count moves forward; startOfDaysAgo(2)
     * on a Wednesday afternoon gives Monday 00:00.
     */
    public static Date startOfDaysAgo(int days) {
        return dayStart(new Date(), -days).getTime();
    }

    public static Date startOfDaysFromNow(int days) {
        return dayStart(new Date(), days).getTime();
    }

    public static Date startOfThisWeek() {
        return weekStart(0).getTime();
    }

    public static Date endOfThisWeek() {
        return end(weekStart(0), Calendar.WEEK_OF_YEAR);
    }

    public static Date startOfLastWeek() {
        return weekStart(1).getTime();
    }

    public static Date endOfLastWeek() {
        return end(weekStart(1), Calendar.WEEK_OF_YEAR);
    }

    public static Date startOfMonth() {
        return monthStart(0).getTime();
    }

    public static Date endOfMonth() {
        return end(monthStart(0), Calendar.MONTH);
    }

    public static Date startOfLastMonth() {
        return monthStart(1).getTime();
    }

    public static Date endOfLastMonth() {
        return end(monthStart(1), Calendar.MONTH);
    }

    public static Date startOfYear() {
        return yearStart(0).getTime();
    }

    public static Date endOfYear() {
        return end(yearStart(0), Calendar.YEAR);
    }

    public static Date startOfLastYear() {
        return yearStart(1).getTime();
    }

    public static Date endOfLastYear() {
        return end(yearStart(1), Calendar.YEAR);
    }

    /** Midnight of the day of date, moved by days. */
    private static Calendar dayStart(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The shift comes after truncation, and Calendar carries it across month and year ends, so
        // a shift of -1 on the 1st of a month lands on the previous month's last day at midnight.
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    private static Calendar weekStart(int weeksAgo) {
        Calendar calendar = dayStart(new Date(), 0);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the offset is 0 on Sunday and -6 on
        // Saturday whatever the locale's first day; on a Wednesday (4) with weeksAgo 1 it adds 1 -
        // 4 - 7 = -10 days, the Sunday before last.
        calendar.add(Calendar.DATE, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK) - 7 * weeksAgo);
        return calendar;
    }

    private static Calendar monthStart(int monthsAgo) {
        Calendar calendar = dayStart(new Date(), 0);
        // The day is set to the 1st before months are subtracted, so the shift always lands on a
        // 1st and never has to clamp a day such as the 31st.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -monthsAgo);
        return calendar;
    }

    private static Calendar yearStart(int yearsAgo) {
        Calendar calendar = dayStart(new Date(), 0);
        // As with months, the 1st of January is set before whole years are subtracted.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.add(Calendar.YEAR, -yearsAgo);
        return calendar;
    }

    /** The last millisecond of the span of one field that begins at start. */
    private static Date end(Calendar start, int field) {
        // The start Calendar is changed in place, so each Calendar from the start helpers serves
        // one result only; a month start of March 1 00:00 becomes April 1 00:00 and then March 31
        // 23:59:59.999.
        start.add(field, 1);
        start.add(Calendar.MILLISECOND, -1);
        return start.getTime();
    }
}
