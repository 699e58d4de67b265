package com.valtator.manager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Cache key built from time zone, style flags and locale. Zone and locale must be non-null for
 * hashCode and equals.
 */
final class FormatCacheKey {
    private final int styleFlags;
    private final Locale locale;
    private final TimeZone zone;
    /**
     * Constructs an instance.
     *
     * @param timeZone  the time zone
     * @param forcePrefix  true to set the high bit of the style flags
     * @param style  the style flags
     * @param locale  the locale
     */
    FormatCacheKey(TimeZone timeZone, boolean forcePrefix, int style, Locale locale) {
        super();
        zone = timeZone;
        // Setting the top bit keeps a forced key apart from an unforced key with the same style.
        if (forcePrefix) {
            style |= 0x80000000;
        }
        styleFlags = style;
        this.locale = locale;
    }

    /**
     * The zone is left out of the hash. Keys that differ only by zone collide but still compare
     * unequal, which agrees with equals.
     */
    public final int hashCode() {
        return styleFlags * 31 + locale.hashCode();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof FormatCacheKey) == false) {
            return false;
        }
        FormatCacheKey other = (FormatCacheKey) obj;
        return ((zone.equals(other.zone)) && 
                (styleFlags == other.styleFlags) &&
                (locale.equals(other.locale)));
    }
}
