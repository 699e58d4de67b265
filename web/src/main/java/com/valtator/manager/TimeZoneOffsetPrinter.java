/*
 * Prints the calendar's total UTC offset, zone plus daylight, as a sign followed by two-digit
 * hours and minutes. The colon instance gives "+09:00" and the other gives "+0900"; the two shared
 * instances are the only ones, since the constructor is private.
 */
package com.valtator.manager;

import java.util.Calendar;

final class TimeZoneOffsetPrinter implements DatePrinter {
    /**
     * Instance printing the offset with a colon between hours and minutes
     */
    static final TimeZoneOffsetPrinter withColon = new TimeZoneOffsetPrinter(true);

    /**
     * Instance printing the offset without a colon
     */
    static final TimeZoneOffsetPrinter withoutColon = new TimeZoneOffsetPrinter(false);

    private boolean colon;
    private TimeZoneOffsetPrinter(boolean colon) {
        this.colon = colon;
    }

    public final int getMaxLength() {
        return 5;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        int offset;
        // Offsets are in milliseconds. The sign is written first and the offset made positive, so
        // the digit arithmetic below only handles non-negative values.
        if ((offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))) < 0) {
            buffer.append('-');
            offset = -offset;
        } else {
            buffer.append('+');
        }

        // For example, -12600000 ms gives the sign '-', then hours 12600000 / 3600000 = 3 written
        // as "03", then minutes 210 - 180 = 30, producing "-03:30".
        int hours = offset / (60 * 60 * 1000);
        buffer.append((char) ('0' + hours / 10));
        buffer.append((char) ('0' + hours % 10));

        if (colon) {
            buffer.append(':');
        }

        int minutes = offset / (60 * 1000) - 60 * hours;
        buffer.append((char) ('0' + minutes / 10));
        buffer.append((char) ('0' + minutes % 10));
    }
}
