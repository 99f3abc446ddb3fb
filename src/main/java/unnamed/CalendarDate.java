/*
 * Represents a moment as milliseconds since the 1970 epoch, with year, month, day, hour, minute,
 * second and weekday fields that recalculate derives from those milliseconds in plain UTC
 * arithmetic. Every setter and day-shifting utility changes millis first and then recalculates, so
 * the fields always follow millis. The no-argument constructor adds the default zone's raw offset,
 * so its fields read as local standard time. Static helpers give leap years, month lengths, weeks
 * per month and day differences. parse splits "yyyy/mm/dd[ hh:mm[:ss]]" text with
 * TextUtil.splitString.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CalendarDate {

    // days in each month, non-leap year and leap year
    private static final int[] DAYS_PER_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    private static final int[] DAYS_PER_MONTH_LEAP = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    // default time zone
    private static TimeZone zone = TimeZone.getDefault();

    // milliseconds from midnight at January 1, 1970
    private long millis = 0;

    // broken-down time (weekday: 1 = Monday ... 7 = Sunday)
    private int year = 0;
    /**
     * Month and day are 1-based, while daysInMonth and the two tables take a 0-based month, so
     * callers pass month - 1.
     */
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;
    private int second = 0;
    private int weekday = 0;



    // division rounded down, so a count before the epoch falls in the day (hour, ...) it lies in
    private static long floorDiv(long n, long d) {
        // Needs d > 0. Example: floorDiv(-1, 1000) is (-1 - 999) / 1000 = -1, where plain division
        // gives 0.
        return (n - (n < 0 ? d - 1 : 0)) / d;
    }

    public static int getZoneRawOffset() {
        return zone.getRawOffset();
    }

    public static int daysBetween(CalendarDate c1, CalendarDate c2) {
        // Dates on the same calendar day give 0 whatever their times; otherwise the result is the
        // difference of floored day numbers, positive when c1 is later.
        if (0 == c1.compareDate(c2)) return 0;
        else {
            return (int) (floorDiv(c1.millis, 24 * 60 * 60 * 1000) - floorDiv(c2.millis, 24 * 60 * 60 * 1000));
        }
    }

    // return true if the date is between two other dates (inclusively)
    public static boolean isBetween(CalendarDate start, CalendarDate end, CalendarDate c) {
        // startDate holds the later bound and endDate the earlier, so the argument order does not
        // matter.
        CalendarDate startDate = start.millis > end.millis ? start : end;
        CalendarDate endDate = start.millis > end.millis ? end : start;
        // Both spans count whole days, so a c on the same date as a bound counts as inside
        // whatever its time.
        int startDaysSpan = daysBetween(c, endDate);
        int endDaysSpan = daysBetween(startDate, c);
        if (startDaysSpan >= 0 && endDaysSpan >= 0) return true;
        else return false;
    }

    public static boolean isLeapYear(int y) {
        if ((0 == y % 4 && 0 != y % 100) || 0 == y % 400) return true;
        else return false;
    }

    public static int daysInMonth(int year, int month) {
        int[] m = isLeapYear(year) ? DAYS_PER_MONTH_LEAP : DAYS_PER_MONTH;
        // Month is 0-based here, and anything outside 0 to 11 gives 0: daysInMonth(2024, 1) is 29.
        return month >= 0 && month < m.length ? m[month] : 0;
    }

    public static int weeksInMonth(int year, int month) {
        int daysInMonth = daysInMonth(year, month);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, 1);
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        // convert to 1 = Monday ... 7 = Sunday
        weekday = Calendar.SUNDAY != weekday ? weekday - 1 : 7;
        int weeks = daysInMonth / 7;
        int days = daysInMonth % 7;
        // A month not starting on Monday opens with a partial row of 8 - weekday days, taken from
        // the remainder. Example: 31 days from a Wednesday (3) gives 4 weeks and 3 days; the
        // partial row makes 5 and leaves -2, so 5 rows.
        if (weekday != 1) {
            weeks++;
            days -= 7 - weekday + 1;
        }
        if (days > 0) {
            weeks++;
        }
        return weeks;
    }

    // parse a string in "yyyy/mm/dd[ hh:mm[:ss]]" format
    public static CalendarDate parse(String s) {
        if (null == s) return null;
        String[] p = TextUtil.splitString(s, " ");
        if (null == p || p.length <= 0) return null;
        String[] ds = TextUtil.splitString(p[0], "/");
        if (null == ds || ds.length < 3) return null;
        CalendarDate c = new CalendarDate(0);
        if (p.length >= 2) { // date with time
            String[] ts = TextUtil.splitString(p[1], ":");
            if (null != ts && ts.length >= 3) {
                // Year must be set before month, and month before day, because setMonth walks the
                // current year's month lengths and setDay checks the current month. An
                // out-of-range value is silently skipped: "2023/02/30" gives February 1.
                c.setYear(Integer.parseInt(ds[0]));
                c.setMonth(Integer.parseInt(ds[1]));
                c.setDay(Integer.parseInt(ds[2]));
                c.setHour(Integer.parseInt(ts[0]));
                c.setMinute(Integer.parseInt(ts[1]));
                c.setSecond(Integer.parseInt(ts[2]));
            } else if (null != ts && ts.length >= 2) {
                c.setYear(Integer.parseInt(ds[0]));
                c.setMonth(Integer.parseInt(ds[1]));
                c.setDay(Integer.parseInt(ds[2]));
                c.setHour(Integer.parseInt(ts[0]));
                c.setMinute(Integer.parseInt(ts[1]));
            } else {
                c.setYear(Integer.parseInt(ds[0]));
                c.setMonth(Integer.parseInt(ds[1]));
                c.setDay(Integer.parseInt(ds[2]));
            }
        } else { // date only
            c.setYear(Integer.parseInt(ds[0]));
            c.setMonth(Integer.parseInt(ds[1]));
            c.setDay(Integer.parseInt(ds[2]));
        }
        return c;
    }



    // default constructor, take current system time shifted by the zone's raw offset
    public CalendarDate() {
        this(System.currentTimeMillis() + zone.getRawOffset());
    }

    // constructor, given the "raw millis since epoch" (start at 00:00 January 1, 1970)
    public CalendarDate(long m) {
        setMillis(m);
    }

    public final Object copy() {
        return new CalendarDate(millis);
    }

    public final long getMillis() {
        return millis;
    }

    public final void setMillis(long m) {
        millis = m;
        recalculate();
    }

    // calculate the broken-down time
    private void recalculate() {
        // Non-negative millis: truncating division already floors. Example: 59 whole days in 1970
        // pass January (31) and February (28) and land on March 1.
        if (millis >= 0) {
            long allDays;
            allDays = millis / 1000; // seconds
            allDays /= 60; // minutes
            allDays /= 60; // hours
            allDays /= 24; // days
            second = (int)(millis / 1000 - (millis / 1000) / 60 * 60);
            minute = (int)((millis / 1000) / 60 - (millis / 1000) / 60 / 60 * 60);
            hour = (int)((millis / 1000) / 60 / 60 - (millis / 1000) / 60 / 60 / 24 * 24);
            // Day 0 maps to 4, Thursday; day 3 to 7, Sunday; day 4 to 8, wrapped to 1, Monday.
            weekday = (int)allDays % 7;
            weekday += 4; // January 1, 1970 was a Thursday
            weekday = weekday > 7 ? weekday - 7 : weekday;
            year = 1970;
            while (true) {
                int days = isLeapYear(year) ? 366 : 365;
                if (allDays < days) {
                    break;
                }
                allDays -= days;
                year++;
            }
            int[] daysPerMonth = isLeapYear(year) ? DAYS_PER_MONTH_LEAP : DAYS_PER_MONTH;
            for (int m = 0; m < daysPerMonth.length; m++) {
                if (daysPerMonth[m] <= allDays) {
                    allDays -= daysPerMonth[m];
                } else {
                    month = m + 1;
                    day = (int)allDays + 1;
                    break;
                }
            }
        } // millis >= 0
        else { // millis < 0
            // Floors the second count, then works with its magnitude counted back from the epoch.
            long seconds = millis / 1000;
            if (0 != (millis - seconds * 1000)) seconds -= 1;
            seconds = Math.abs(seconds);
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long allDays = hours / 24;
            second = (int)(seconds - minutes * 60);
            // Each nonzero unit becomes its complement and borrows one from the next unit.
            // Example: millis -1000 gives second 59, minute 59, hour 23 and allDays 1, so 23:59:59
            // on December 31, 1969.
            if (second != 0) { minutes += 1; second = 60 - second; }
            minute = (int)(minutes - hours * 60);
            if (minute != 0) { hours += 1; minute = 60 - minute; }
            hour = (int)(hours - allDays * 24);
            if (hour != 0) { allDays += 1; hour = 24 - hour; }
            weekday = (int)allDays % 7;
            // Counting back from Thursday: allDays 1 gives 3, Wednesday; allDays 4 gives 0,
            // wrapped to 7, Sunday.
            weekday = 4 - weekday; // January 1, 1970 was a Thursday
            weekday = weekday > 0 ? weekday : weekday + 7;
            year = 1970;
            // Subtract the length of each year entered until the count is no longer positive; its
            // magnitude is then the day offset into the year reached. Example: allDays 1 gives
            // -364 in 1969, which is December 31, and allDays 365 gives 0, January 1, 1969.
            for (;;) {
                int days = isLeapYear(year - 1) ? 366 : 365;
                if (allDays > 0) {
                    allDays -= days;
                    year--;
                } else {
                    break;
                }
            }
            allDays = Math.abs(allDays);
            int[] daysPerMonth = isLeapYear(year) ? DAYS_PER_MONTH_LEAP : DAYS_PER_MONTH;
            int m = 0;
            // An offset of 0 leaves m at 0, giving January 1.
            for (; m < daysPerMonth.length && daysPerMonth[m] <= allDays; m++) {
                allDays -= daysPerMonth[m];
            }
            month = m + 1;
            day = Math.abs((int)allDays + 1);
        } // millis < 0
    }

    // compare the date first, then the time
    public final int compareTo(CalendarDate c) {
        int dateResult = compareDate(c);
        if (0 != dateResult) return dateResult;
        return compareTime(c);
    }

    public final int compareDate(CalendarDate c) {
        if (year > c.year) return 1; else if (year < c.year) return -1;
        if (month > c.month) return 1; else if (month < c.month) return -1;
        if (day > c.day) return 1; else if (day < c.day) return -1;
        return 0;
    }

    public final int compareTime(CalendarDate c) {
        if (hour > c.hour) return 1; else if (hour < c.hour) return -1;
        if (minute > c.minute) return 1; else if (minute < c.minute) return -1;
        if (second > c.second) return 1; else if (second < c.second) return -1;
        return 0;
    }

    public final String formatDate() {
        StringBuffer sb = new StringBuffer();
        // padNumber only adds leading zeros, so year 5 prints as 0005.
        sb.append(TextUtil.padNumber(year, 4)).append("/");
        sb.append(TextUtil.padNumber(month, 2)).append("/");
        sb.append(TextUtil.padNumber(day, 2));
        return sb.toString();
    }

    public final String formatTime(boolean showSecond) {
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtil.padNumber(hour, 2)).append(":");
        sb.append(TextUtil.padNumber(minute, 2));
        if (showSecond) sb.append(":").append(TextUtil.padNumber(second, 2));
        return sb.toString();
    }

    // "yyyy/mm/dd hh:mm:ss" format
    public final String toString() {
        return new StringBuffer().append(formatDate()).append(" ").append(formatTime(true)).toString();
    }

    public final boolean isToday() {
        // The current time is shifted by the raw offset, so this matches only dates built the same
        // way.
        CalendarDate today = new CalendarDate();
        if (0 == compareDate(today)) return true;
        else return false;
    }

    // all the getters and setters

    public final int getYear() {
        return year;
    }

    public final void setYear(int y) {
        // GMT, as recalculate() applies no time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date d = c.getTime();
        d.setTime(millis);
        c.setTime(d);
        // Calendar is lenient by default, so February 29 moved to a non-leap year becomes March 1;
        // the time of day is kept.
        c.set(Calendar.YEAR, y);
        setMillis(c.getTime().getTime());
    }

    public final int getMonth() {
        return month;
    }

    public final void setMonth(int m) {
        // Months outside 1 to 12 are ignored. The date moves by the lengths of the months crossed
        // in the current year, and a day past the target month's end is pulled back to its last
        // day.
        if (m <= 0 || m > 12) return;
        int days = 0;
        int day = this.day;
        int beforeMonth = this.month;
        int targetDaysInMonth = daysInMonth(year, m - 1);
        if (m > beforeMonth) {
            for (int i = beforeMonth; i < m; i++) {
                days += daysInMonth(year, i - 1);
            }
            // Example: January 31, 2023 to month 2 adds 31 days, then subtracts 31 - 28 = 3,
            // landing on February 28.
            if (day > targetDaysInMonth) days -= (day - targetDaysInMonth);
        } else if (m < beforeMonth) {
            for (int i = beforeMonth - 1; i >= m; i--) {
                // Example: March 31, 2023 to month 2 subtracts February's 28 days, reaching March
                // 3, then 3 more, landing on February 28.
                days -= daysInMonth(year, i - 1);
            }
            if (day > targetDaysInMonth) days -= (day - targetDaysInMonth);
        }
        setMillis(millis + days * (24 * 60 * 60 * 1000L));
    }

    public final int getDay() {
        return day;
    }

    public final void setDay(int d) {
        // Only 1 to the current month's length is accepted; the shift is whole days, so the time
        // of day is kept.
        if (d <= 0) return;
        int daysInMonth = daysInMonth(year, month - 1);
        if (d > daysInMonth) return;
        setMillis(millis - (day - d) * (24 * 60 * 60 * 1000L));
    }

    public final int getWeekday() {
        return weekday;
    }

    public final int getHour() {
        return hour;
    }

    public final void setHour(int h) {
        // Floors millis to whole hours, rounds those down to midnight and adds h, keeping the rest
        // of the hour. Example: millis -1000 and h 10 give -24 + 10 hours plus 3599000 ms, which
        // is 10:59:59 on December 31, 1969.
        long hours = floorDiv(millis, 60 * 60 * 1000);
        long millisLeft = millis - hours * (60 * 60 * 1000);
        hours = floorDiv(hours, 24) * 24;
        hours += h;
        millis = hours * (60 * 60 * 1000) + millisLeft;
        recalculate();
    }

    public final int getMinute() {
        return minute;
    }

    public final void setMinute(int m) {
        // Same scheme one unit down, keeping seconds and millis.
        long minutes = floorDiv(millis, 60 * 1000);
        long millisLeft = millis - minutes * (60 * 1000);
        minutes = floorDiv(minutes, 60) * 60;
        minutes += m;
        millis = minutes * (60 * 1000) + millisLeft;
        recalculate();
    }

    public final int getSecond() {
        return second;
    }

    public final void setSecond(int s) {
        long seconds = floorDiv(millis, 1000);
        long millisLeft = millis - seconds * 1000;
        seconds = floorDiv(seconds, 60) * 60;
        seconds += s;
        millis = seconds * 1000 + millisLeft;
        recalculate();
    }

    // all the utilities

    public final void addDays(int days) {
        if (0 == days) return;
        // The long constant keeps the product from overflowing int.
        millis += days * (24 * 60 * 60 * 1000L);
        recalculate();
    }

    public final void startOfWeek() {
        addDays(- (weekday - 1)); // back to Monday
    }

    public final void endOfWeek() {
        // A Sunday gives 0, which addDays treats as no change.
        addDays(7 - weekday); // forward to Sunday
    }

    public final void startOfMonth() {
        addDays(- (day - 1));
    }

    public final void nextMonth() {
        int nextMonth = 1;
        if (month < 12) {
            nextMonth = month + 1;
        } else {
            // The year advances first while still in December, then setMonth(1) walks back through
            // that year's January to November: December 15, 2023 becomes December 15, 2024, then
            // January 15, 2024.
            setYear(year + 1);
        }
        setMonth(nextMonth);
    }

    public final void previousMonth() {
        int previousMonth = 12;
        if (month > 1) {
            previousMonth = month - 1;
        } else {
            // The year goes back first, then setMonth(12) walks forward through that year's
            // January to November.
            setYear(year - 1);
        }
        setMonth(previousMonth);
    }

}
