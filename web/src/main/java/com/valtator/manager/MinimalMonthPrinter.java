/*
 * Prints the month number without padding, one or two digits.
 */
package com.valtator.manager;

import java.util.Calendar;

final class MinimalMonthPrinter implements IntFormatter {
    /**
     * Singleton instance
     */
    static final MinimalMonthPrinter INSTANCE = new MinimalMonthPrinter();

    public final int getMaxLength() {
        return 2;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        // Calendar.MONTH counts from 0, so adding 1 yields 1-12.
        formatValue(buffer, calendar.get(Calendar.MONTH) + 1);
    }

    public final void formatValue(StringBuffer buffer, int value) {
        // Months 1-9 print as a single digit; 10-12 are split into tens and ones.
        if (value < 10) {
            buffer.append((char) (value +'0'));
        } else {
            buffer.append((char) (value / 10 + '0'));
            buffer.append((char) (value % 10 + '0'));
        }
    }
}
