/*
 * Prints a Calendar field by looking up its value as an index into an array of names, such as
 * month or weekday names.
 */
package com.valtator.manager;

import java.util.Calendar;

final class TextFieldPrinter implements DatePrinter {
    private final int field;
    private final String[] names;

    TextFieldPrinter(int field, String[] names) {
        this.field = field;
        this.names = names;
    }

    public final int getMaxLength() {
        int length = 0;
        int i = names.length;
        // Scans all names from the end and keeps the longest length, which is the widest output
        // possible.
        while (--i >= 0) {
            int len = names[i].length();
            if (len > length) {
                length = len;
            }
        }
        return length;
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        // The field value is used directly as the array index, so it must lie within names.
        buffer.append(names[calendar.get(field)]);
    }
}
