package com.valtator.manager;

/**
 * Lets a wrapper adjust a field value itself and then hand the raw number to the inner printer.
 */
interface IntFormatter extends DatePrinter {
    /**
     * <p>Appends the given integer value to the buffer.</p>
     * 
     * @param buffer the buffer to append to
     * @param value the value to be appended
     */
    void formatValue(StringBuffer buffer, int value);
}
