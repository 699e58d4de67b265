/*
 * Prints a time zone's display name, choosing the standard or daylight name by whether the
 * calendar is in daylight time. When built with dst true, it looks up both names for the
 * constructor's zone once and reuses them. Otherwise it looks up the name for each calendar's own
 * zone on every format call.
 */
package com.valtator.manager;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class TimeZoneNamePrinter implements DatePrinter {
    private final Locale locale;
    private final int style;
    private final String standard;
    private final String daylight;
    /**
     * cached mirrors dst; when it is true, standard and daylight are non-null.
     */
    private final boolean cached;
    private final TimeZone zone;

    TimeZoneNamePrinter(TimeZone zone, boolean dst, Locale locale, int style) {
        this.zone = zone;
        this.cached = dst;
        this.locale = locale;
        this.style = style;
        if (dst) {
            standard = FastDateFormat.getTimeZoneDisplay(zone, false, style, locale);
            daylight = FastDateFormat.getTimeZoneDisplay(zone, true, style, locale);
        } else {
            standard = null;
            daylight = null;
        }
    }

    public final int getMaxLength() {
        if (cached) {
            return Math.max(standard.length(), daylight.length());
        } else {
            // Without cached names, the width is a fixed estimate: 4 for the short style and 40
            // otherwise.
            return (style == TimeZone.SHORT) ? 4 : 40;
        }
    }

    public final void format(StringBuffer buffer, Calendar calendar) {
        if (cached) {
            // The daylight name is chosen only when the zone observes daylight time and the
            // calendar's DST offset is nonzero at that instant.
            if (zone.useDaylightTime() && calendar.get(Calendar.DST_OFFSET) != 0) {
                buffer.append(daylight);
            } else {
                buffer.append(standard);
            }
        } else {
            // Uncached formatting uses the calendar's own time zone, not the zone given to the
            // constructor.
            TimeZone timeZone = calendar.getTimeZone();
            if (timeZone.useDaylightTime() && calendar.get(Calendar.DST_OFFSET) != 0) {
                buffer.append(FastDateFormat.getTimeZoneDisplay(timeZone, true, style, locale));
            } else {
                buffer.append(FastDateFormat.getTimeZoneDisplay(timeZone, false, style, locale));
            }
        }
    }
}
