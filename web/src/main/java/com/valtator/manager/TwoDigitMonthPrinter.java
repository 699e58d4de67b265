/*
 * Prints the month as exactly two digits, adding 1 to the zero-based Calendar.MONTH, so 0 prints
 * "01" and 11 prints "12".
 */
package com.valtator.manager;

import java.util.Calendar;

final class TwoDigitMonthPrinter implements IntFormatter {
    /**
     * Singleton instance
     */
    static final TwoDigitMonthPrinter INSTANCE = new TwoDigitMonthPrinter();

    public final int getMaxLength() {
        return 2;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        formatValue(buffer, calendar.get(Calendar.MONTH) + 1);
    }

    public final void formatValue(StringBuffer buffer, int value) {
        // formatValue always writes two characters, so values below 10 get a leading zero.
        buffer.append((char) (value / 10 + '0'));
        buffer.append((char) (value % 10 + '0'));
    }
}
