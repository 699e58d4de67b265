/*
 * Prints a Calendar field zero-padded to at least minDigits digits. The constructor requires
 * minDigits to be 3 or more.
 */
package com.valtator.manager;

import java.util.Calendar;

final class PaddedNumberPrinter implements IntFormatter {
    private final int calendarField;
    private final int minDigits;

    /**
     * Construct an instance
     * 
     * @param calendarField the calendar field to print
     * @param minDigits minimum number of digits to print. minimum 3
     */
    PaddedNumberPrinter(int calendarField, int minDigits) {
        // A minimum below 3 is rejected with IllegalArgumentException.
        if (minDigits < 3) {
            throw new IllegalArgumentException();
        }
        this.calendarField = calendarField;
        this.minDigits = minDigits;
    }

    public final int getMaxLength() {
        return 4;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        formatValue(buffer, calendar.get(calendarField));
    }

    public final void formatValue(StringBuffer buffer, int value) {
        if (value < 100) {
            // For 0-99, minDigits - 2 zeros are written, then the two digits. With minDigits 4 and
            // value 7, remain steps to 3 and 2, writing two zeros, then "07", giving "0007".
            int remain = minDigits;
            while (--remain >= 2) {
                buffer.append('0');
            }
            buffer.append((char) (value / 10 + '0'));
            buffer.append((char) (value % 10 + '0'));
        } else {
            int digits;
            // From 100 up, the digit count is found (3 below 1000, otherwise the string length),
            // and minDigits minus that count zeros are prepended. With minDigits 4, 123 gives
            // "0123", while 12345 gets no padding.
            if (value < 1000) {
                digits = 3;
            } else {
                FastDateFormat.isTrue(value >= 0, "Negative values should not be possible", value);
                digits = Integer.toString(value).length();
            }
            int remain = minDigits;
            while (--remain >= digits) {
                buffer.append('0');
            }
            buffer.append(Integer.toString(value));
        }
    }
}
