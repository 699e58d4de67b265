/*
 * Prints the last two digits of the year, taking YEAR modulo 100 and zero-padding, so 2307 prints
 * "07".
 */
package com.valtator.manager;

import java.util.Calendar;

final class TwoDigitYearPrinter implements IntFormatter {
    /**
     * TwoDigitYearPrinter singleton
     */
    static final TwoDigitYearPrinter INSTANCE = new TwoDigitYearPrinter();

    public final int getMaxLength() {
        return 2;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        formatValue(buffer, calendar.get(Calendar.YEAR) % 100);
    }

    public final void formatValue(StringBuffer buffer, int value) {
        // The value is written as a tens digit and then a ones digit, always two characters.
        buffer.append((char) (value / 10 + '0'));
        buffer.append((char) (value % 10 + '0'));
    }
}
