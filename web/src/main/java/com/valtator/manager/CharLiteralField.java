/*
 * Prints one fixed character into a date output buffer, ignoring the calendar, so its maximum
 * printed length is always 1.
 */
package com.valtator.manager;

import java.util.Calendar;

final class CharLiteralField implements DatePrinter {

    private final char mValue;

    CharLiteralField(char value) {
        mValue = value;
    }

    public final int getMaxLength() {
        return 1;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        buffer.append(mValue);
    }
}
