/*
 * Appends a calendar field's value as decimal digits, left-padded with zeros to at least minDigits
 * characters.
 */
package com.valtator.manager;

import java.util.Calendar;

final class PaddedNumberRule
  implements IntFormatRule
{
  private final int calendarField;
  private final int minDigits;
  
  PaddedNumberRule(int calendarField, int minDigits)
  {
    // A minDigits below 3 is rejected, so the two-digit fast path below always has room.
    if (minDigits < 3) {
      throw new IllegalArgumentException();
    }
    this.calendarField = calendarField;
    this.minDigits = minDigits;
  }
  
  public final int estimateLength()
  {
    return 4;
  }
  
  public final void appendTo(StringBuffer buffer, Calendar calendar)
  {
    appendInt(buffer, calendar.get(this.calendarField));
  }
  
  public final void appendInt(StringBuffer buffer, int value)
  {
    if (value < 100)
    {
      // Below 100 the value is written as two digits after minDigits minus 2 zeros: minDigits 4
      // and value 7 give 0007.
      for (int i = this.minDigits; --i >= 2;) {
        buffer.append('0');
      }
      buffer.append((char)(value / 10 + 48));
      buffer.append((char)(value % 10 + 48));
    }
    else
    {
      int digits;
      
      if (value < 1000)
      {
        digits = 3;
      }
      else
      {
        FastDateFormat.isTrue(value >= 0, "Negative values should not be possible", value);
        
        digits = Integer.toString(value).length();
      }
      // Zeros fill up to minDigits, then the whole number follows: minDigits 5 and value 123 give
      // 00123, while 123456 is written as is.
      for (int i = this.minDigits; --i >= digits;) {
        buffer.append('0');
      }
      buffer.append(Integer.toString(value));
    }
  }
}
