/*
 * Prints a Calendar field with no padding. 0-9 print as one digit, 10-99 as two, and anything
 * larger in full.
 */
package com.valtator.manager;

import java.util.Calendar;

final class MinimalFieldPrinter implements IntFormatter {
    private final int field;

    static {
        new MinimalFieldPrinter(Calendar.YEAR);
    }

    /**
     * Constructor
     *
     * @param field the field
     */
    MinimalFieldPrinter(int field) {
        super();
        this.field = field;
    }

    public final int getMaxLength() {
        return 4;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        formatValue(buffer, calendar.get(field));
    }

    public final void formatValue(StringBuffer buffer, int value) {
        // For example, 5 gives "5", 42 gives "42" and 123 gives "123".
        if (value < 10) {
            buffer.append((char) (value + '0'));
        } else if (value < 100) {
            buffer.append((char) (value / 10 + '0'));
            buffer.append((char) (value % 10 + '0'));
        } else {
            buffer.append(Integer.toString(value));
        }
    }
}
