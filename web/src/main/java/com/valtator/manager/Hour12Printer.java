/*
 * Wraps another IntFormatter so that the 12-hour field prints 0 as 12, while the wrapped formatter
 * writes the digits.
 */
package com.valtator.manager;

import java.util.Calendar;

final class Hour12Printer implements IntFormatter {
    private final IntFormatter rule;
    /**
     * Constructs an instance wrapping the given rule.
     *
     * @param rule  the rule, not null
     */
    Hour12Printer(IntFormatter rule) {
        super();
        this.rule = rule;
    }

    public final int getMaxLength() {
        return rule.getMaxLength();
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        int value = calendar.get(Calendar.HOUR);
        if (value == 0) {
            // For a Gregorian calendar, getLeastMaximum(HOUR) is 11, so an hour value of 0 prints
            // as 12.
            value = calendar.getLeastMaximum(Calendar.HOUR) + 1;
        }

        rule.formatValue(buffer, value);
    }

    public final void formatValue(StringBuffer buffer, int value) {
        // Values passed in directly skip the 0-to-12 mapping.
        rule.formatValue(buffer, value);
    }
}
