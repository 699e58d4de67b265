/*
 * Appends a fixed string whatever the calendar holds, and reports that string's length as its
 * maximum width.
 */
package com.valtator.manager;

import java.util.Calendar;

final class LiteralPrinter implements DatePrinter {
    private final String value;

    LiteralPrinter(String value) {
        this.value = value;
    }

    public final int getMaxLength() {
        return value.length();
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        buffer.append(value);
    }
}
