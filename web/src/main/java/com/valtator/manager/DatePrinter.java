package com.valtator.manager;

import java.util.Calendar;

/**
 * One element of a date pattern that appends a literal or a single calendar field to the buffer.
 * getMaxLength gives a length bound for that element.
 */
interface DatePrinter {
    /**
     * <p>Returns the maximum length
     * of a given printer.</p>
     *
     * <p>For fields, it is the number of digits required
     * to fully pad out the field.</p>
     * 
     * <p>For String fields the value is the length of the
     * longest string.</p>
     * 
     * @return maximum field length
     */
    int getMaxLength();

    /**
     * <p>Prints a particular field to a String.</p>
     * 
     * @param buffer buffer to which the field will be appended
     * @param calendar calendar from which the
     * field value will be extracted.
     */
    void format(StringBuffer buffer, Calendar calendar);
}
