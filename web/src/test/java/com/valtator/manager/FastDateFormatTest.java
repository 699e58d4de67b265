package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class FastDateFormatTest {

	@Test
	void formatsEveryFieldKindAsSimpleDateFormatDoes() {
		String pattern = "G yyyy-MM-dd HH:mm:ss.SSS EEE MMMM a hh z Z, yy M d k 'o''clock'";
		TimeZone zone = TimeZone.getTimeZone("America/New_York");
		GregorianCalendar cal = new GregorianCalendar(zone, Locale.US);
		cal.clear();
		cal.set(2024, 6, 5, 13, 5, 9);
		cal.set(GregorianCalendar.MILLISECOND, 42);
		Date date = cal.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(zone);
		assertEquals(sdf.format(date), FastDateFormat.getInstance(pattern, zone, Locale.US).format(date));
	}
}
