/*
 * Format rule that appends one fixed character, ignoring the calendar, and estimates its length as
 * exactly one.
 */
package com.valtator.manager;

import java.util.Calendar;

final class CharLiteral
  implements FormatRule
{
  private final char literal;
  
  CharLiteral(char literal)
  {
    this.literal = literal;
  }
  
  public final int estimateLength()
  {
    return 1;
  }
  
  public final void appendTo(StringBuffer buf, Calendar calendar)
  {
    buf.append(this.literal);
  }
}
