/*
 * Prints a Calendar field zero-padded to at least two digits, so 7 becomes "07"; values of 100 or
 * more are printed in full.
 */
package com.valtator.manager;

import java.util.Calendar;

final class FieldPrinter implements IntFormatter {
    private final int field;

    /**
     * Constructor
     *
     * @param field the field
     */
    FieldPrinter(int field) {
        super();
        this.field = field;
    }

    public final int getMaxLength() {
        return 2;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        formatValue(buffer, calendar.get(field));
    }

    public final void formatValue(StringBuffer buffer, int value) {
        if (value < 100) {
            // The digits come from arithmetic: 42 gives '4' from 42 / 10 and '2' from 42 % 10.
            buffer.append((char) (value / 10 + '0'));
            buffer.append((char) (value % 10 + '0'));
        } else {
            buffer.append(Integer.toString(value));
        }
    }
}
