/*
 * Contract for one format piece: a length estimate, then appending calendar-derived text.
 */
package com.valtator.manager;

import java.util.Calendar;

interface FormatRule
{
  int estimateLength();
  
  void appendTo(StringBuffer buffer, Calendar calendar);
}
