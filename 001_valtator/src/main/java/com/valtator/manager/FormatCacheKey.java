/*
 * Key object with value equality over a time zone, a style number and a locale. Its hash uses only
 * style and locale, so keys that differ only in time zone share a hash but stay unequal.
 */
package com.valtator.manager;

import java.util.Locale;
import java.util.TimeZone;

final class FormatCacheKey
{
  private final TimeZone timeZone;
  private final int styleBits;
  private final Locale locale;
  
  FormatCacheKey(TimeZone timeZone, boolean numberHint, int javaStyle0, Locale locale)
  {
    this.timeZone = timeZone;
    // The number hint goes into the sign bit, so style 2 with the hint becomes 0x80000002 and
    // never equals a plain style 2.
    int javaStyle = numberHint ? javaStyle0 | 0x80000000 : javaStyle0;
    
    this.styleBits = javaStyle;
    this.locale = locale;
  }
  
  @Override
  public final int hashCode()
  {
    return this.styleBits * 31 + this.locale.hashCode();
  }
  
  @Override
  public final boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if ((obj instanceof FormatCacheKey))
    {
      FormatCacheKey other = (FormatCacheKey)obj;
      
      return (this.timeZone.equals(other.timeZone)) && (this.styleBits == other.styleBits) && (this.locale.equals(other.locale));
    }
    return false;
  }
}
