/*
 * Appends the name whose index is a calendar field's value; estimateLength returns the longest
 * name's length, or 0 for an empty array.
 */
package com.valtator.manager;

import java.util.Calendar;

final class NameRule
  implements FormatRule
{
  private final int calendarField;
  private final String[] names;
  
  NameRule(int calendarField, String[] names)
  {
    this.calendarField = calendarField;
    this.names = names;
  }
  
  public final int estimateLength()
  {
    int maxLength = 0;int i = this.names.length;
    
    while (--i >= 0)
    {
      int len;
      
      if ((len = this.names[i].length()) > maxLength) {
        maxLength = len;
      }
    }
    return maxLength;
  }
  
  public final void appendTo(StringBuffer buffer, Calendar calendar)
  {
    // A field value outside the array's range throws ArrayIndexOutOfBoundsException.
    buffer.append(this.names[calendar.get(this.calendarField)]);
  }
}
