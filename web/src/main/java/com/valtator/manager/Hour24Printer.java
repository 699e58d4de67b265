/*
 * Wraps another IntFormatter so that the hour-of-day field prints 0 as 24, while the wrapped
 * formatter writes the digits.
 */
package com.valtator.manager;

import java.util.Calendar;

final class Hour24Printer implements IntFormatter {
    private final IntFormatter rule;
    /**
     * Constructs an instance wrapping the given rule.
     *
     * @param rule  the rule, not null
     */
    Hour24Printer(IntFormatter rule) {
        super();
        this.rule = rule;
    }

    public final int getMaxLength() {
        return rule.getMaxLength();
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        int value = calendar.get(Calendar.HOUR_OF_DAY);
        if (value == 0) {
            // For a Gregorian calendar, getMaximum(HOUR_OF_DAY) is 23, so hour 0 prints as 24.
            value = calendar.getMaximum(Calendar.HOUR_OF_DAY) + 1;
        }

        rule.formatValue(buffer, value);
    }

    public final void formatValue(StringBuffer buffer, int value) {
        // Values passed in directly skip the 0-to-24 mapping.
        rule.formatValue(buffer, value);
    }
}
