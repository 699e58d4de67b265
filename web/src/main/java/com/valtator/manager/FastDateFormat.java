/*
 * Formats dates by parsing the pattern once, in the constructor, into an array of printers. Each
 * format call then runs one Calendar through every printer in order, appending to one buffer.
 * getInstance shares one instance per (pattern, zone, locale) key through a concurrent map.
 * parsePattern splits the pattern into letter runs and literal text, and selectPrinter and
 * selectNumberPrinter choose a printer for each run. getTimeZoneDisplay separately caches zone
 * display names.
 */
package com.valtator.manager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe date formatter for SimpleDateFormat-style patterns. The pattern is parsed once into
 * DatePrinter pieces, which are run over a Calendar on each format call. Instances are cached by
 * (pattern, zone, locale); a null zone or locale means the default one.
 */
public final class FastDateFormat {
    /**
     * Arrays.asList gives the key value-based equals and hashCode. A null zone stays null in the
     * key, so it is cached apart from an explicitly passed default zone.
     */
    private static final Map<List<Object>, FastDateFormat> instances = new ConcurrentHashMap<>();
    private static final Map<FormatCacheKey, String> timeZoneDisplays = new ConcurrentHashMap<>();

    private final TimeZone timeZone;
    /**
     * True only when a zone was passed; format then moves Calendar arguments into that zone.
     */
    private final boolean timeZoneForced;
    private final Locale locale;
    private final DatePrinter[] printers;
    /**
     * Sum of the printers' getMaxLength values, used as the starting buffer capacity in format.
     */
    private final int maxLength;

    private FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        this.timeZoneForced = (timeZone != null);
        this.timeZone = (timeZone != null) ? timeZone : TimeZone.getDefault();
        this.locale = locale;
        // selectPrinter reads locale, timeZone and timeZoneForced, so these fields must be set
        // before this call.
        List<DatePrinter> list = parsePattern(pattern);
        this.printers = list.toArray(new DatePrinter[0]);
        int length = 0;
        for (DatePrinter printer : printers) {
            length += printer.getMaxLength();
        }
        this.maxLength = length;
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return getInstance(pattern, null, locale);
    }

    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale) {
        // The default locale is filled in before the key is built, so a null locale and the
        // explicit default share one instance.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // computeIfAbsent builds at most one instance per key. A pattern error propagates out of
        // it, and no entry is stored.
        return instances.computeIfAbsent(Arrays.asList(pattern, timeZone, locale),
                key -> new FastDateFormat(pattern, timeZone, (Locale) key.get(2)));
    }

    static String getTimeZoneDisplay(TimeZone timeZone, boolean daylight, int style, Locale locale) {
        // Names are cached per zone, daylight flag, style and locale, so each combination is
        // looked up once.
        return timeZoneDisplays.computeIfAbsent(new FormatCacheKey(timeZone, daylight, style, locale),
                key -> timeZone.getDisplayName(daylight, style, locale));
    }

    /**
     * Throws IllegalArgumentException with the given message when expression is false, and
     * otherwise returns.
     */
    static void isTrue(boolean expression, String message, int value) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Formats a Date, a Calendar or a Number of milliseconds.
     */
    public String format(Object obj) {
        Calendar calendar;
        // A Date or Number gets a fresh calendar in this formatter's zone and locale.
        if (obj instanceof Date) {
            calendar = new GregorianCalendar(timeZone, locale);
            calendar.setTime((Date) obj);
        } else if (obj instanceof Calendar) {
            calendar = (Calendar) obj;
            // With a forced zone, a clone is moved to that zone, so the caller's Calendar is not
            // changed.
            if (timeZoneForced) {
                calendar = (Calendar) calendar.clone();
                calendar.setTimeZone(timeZone);
            }
        } else if (obj instanceof Number) {
            calendar = new GregorianCalendar(timeZone, locale);
            calendar.setTimeInMillis(((Number) obj).longValue());
        } else {
            throw new IllegalArgumentException("Unknown class: " + (obj == null ? "<null>" : obj.getClass().getName()));
        }
        // maxLength only sets the initial capacity; the buffer still grows if the output is
        // longer.
        StringBuffer buffer = new StringBuffer(maxLength);
        for (DatePrinter printer : printers) {
            printer.format(buffer, calendar);
        }
        return buffer.toString();
    }

    /**
     * For "yyyy-MM-dd" this yields a PaddedNumberPrinter for yyyy, a CharLiteralField for "-",
     * TwoDigitMonthPrinter, another "-" and a FieldPrinter for dd.
     */
    private List<DatePrinter> parsePattern(String pattern) {
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        List<DatePrinter> list = new ArrayList<>();
        int length = pattern.length();
        int i = 0;
        while (i < length) {
            char c = pattern.charAt(i);
            // Only ASCII letters are pattern letters. A run of one letter becomes one printer, and
            // the run length picks its form.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                int count = 1;
                while (i + count < length && pattern.charAt(i + count) == c) {
                    count++;
                }
                list.add(selectPrinter(c, count, symbols));
                i += count;
                continue;
            }
            // Literal text up to the next pattern letter; '' is a quote, '...' is quoted text.
            StringBuilder text = new StringBuilder();
            while (i < length) {
                c = pattern.charAt(i);
                if (c == '\'') {
                    // A doubled quote outside quoted text adds one quote character.
                    if (i + 1 < length && pattern.charAt(i + 1) == '\'') {
                        text.append('\'');
                        i += 2;
                        continue;
                    }
                    i++;
                    boolean closed = false;
                    // Inside quotes, letters are literal and a doubled quote adds one quote; the
                    // first single quote ends the section.
                    while (i < length) {
                        c = pattern.charAt(i++);
                        if (c == '\'') {
                            if (i < length && pattern.charAt(i) == '\'') {
                                text.append('\'');
                                i++;
                                continue;
                            }
                            closed = true;
                            break;
                        }
                        text.append(c);
                    }
                    // Reaching the end of the pattern inside quotes rejects it.
                    if (!closed) {
                        throw new IllegalArgumentException("Unterminated quote in pattern: " + pattern);
                    }
                } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    // The letter is not consumed, so the outer loop parses it next.
                    break;
                } else {
                    text.append(c);
                    i++;
                }
            }
            // One character uses the char printer; longer text uses the string printer.
            if (text.length() == 1) {
                list.add(new CharLiteralField(text.charAt(0)));
            } else if (text.length() > 1) {
                list.add(new LiteralPrinter(text.toString()));
            }
        }
        return list;
    }

    private DatePrinter selectPrinter(char letter, int count, DateFormatSymbols symbols) {
        switch (letter) {
        case 'G':
            return new TextFieldPrinter(Calendar.ERA, symbols.getEras());
        case 'y':
            // Exactly two y give the two-digit year. Any other count goes to the numeric printers,
            // so "yyyy" pads to four digits.
            return (count == 2) ? TwoDigitYearPrinter.INSTANCE : selectNumberPrinter(Calendar.YEAR, count);
        case 'M':
            // Four or more M give full month names, three give short names, two a two-digit month
            // and one the minimal month.
            if (count >= 4) {
                return new TextFieldPrinter(Calendar.MONTH, symbols.getMonths());
            } else if (count == 3) {
                return new TextFieldPrinter(Calendar.MONTH, symbols.getShortMonths());
            } else if (count == 2) {
                return TwoDigitMonthPrinter.INSTANCE;
            }
            return MinimalMonthPrinter.INSTANCE;
        case 'd':
            return selectNumberPrinter(Calendar.DAY_OF_MONTH, count);
        case 'h':
            // h and k wrap the HOUR and HOUR_OF_DAY number printers in adapters, while K and H
            // print those fields directly.
            return new Hour12Printer(selectNumberPrinter(Calendar.HOUR, count));
        case 'H':
            return selectNumberPrinter(Calendar.HOUR_OF_DAY, count);
        case 'k':
            return new Hour24Printer(selectNumberPrinter(Calendar.HOUR_OF_DAY, count));
        case 'K':
            return selectNumberPrinter(Calendar.HOUR, count);
        case 'm':
            return selectNumberPrinter(Calendar.MINUTE, count);
        case 's':
            return selectNumberPrinter(Calendar.SECOND, count);
        case 'S':
            return selectNumberPrinter(Calendar.MILLISECOND, count);
        case 'E':
            // Fewer than four E give short weekday names.
            return new TextFieldPrinter(Calendar.DAY_OF_WEEK, (count < 4) ? symbols.getShortWeekdays() : symbols.getWeekdays());
        case 'D':
            return selectNumberPrinter(Calendar.DAY_OF_YEAR, count);
        case 'F':
            return selectNumberPrinter(Calendar.DAY_OF_WEEK_IN_MONTH, count);
        case 'w':
            return selectNumberPrinter(Calendar.WEEK_OF_YEAR, count);
        case 'W':
            return selectNumberPrinter(Calendar.WEEK_OF_MONTH, count);
        case 'a':
            return new TextFieldPrinter(Calendar.AM_PM, symbols.getAmPmStrings());
        case 'z':
            // Four or more z choose the long zone name.
            return new TimeZoneNamePrinter(timeZone, timeZoneForced, locale, (count >= 4) ? TimeZone.LONG : TimeZone.SHORT);
        case 'Z':
            // One Z prints the offset without a colon; two or more print it with a colon.
            return (count == 1) ? TimeZoneOffsetPrinter.withoutColon : TimeZoneOffsetPrinter.withColon;
        default:
            // The message repeats the letter count times, so an unknown "qqq" is shown as "qqq".
            throw new IllegalArgumentException("Illegal pattern component: " + String.valueOf(letter).repeat(count));
        }
    }

    private static IntFormatter selectNumberPrinter(int field, int count) {
        // A count of 1 gives the minimal printer, 2 a FieldPrinter, and any larger count a
        // PaddedNumberPrinter given that count.
        switch (count) {
        case 1:
            return new MinimalFieldPrinter(field);
        case 2:
            return new FieldPrinter(field);
        default:
            return new PaddedNumberPrinter(field, count);
        }
    }
}
