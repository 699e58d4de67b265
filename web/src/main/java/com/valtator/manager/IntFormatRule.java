/*
 * Format rule that can also append an int value given directly.
 */
package com.valtator.manager;

interface IntFormatRule
  extends FormatRule
{
  void appendInt(StringBuffer buf, int value);
}
