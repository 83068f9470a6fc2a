/*
 * Checks the date and time text converters: round trips, empty and bad input, and times typed in
 * short forms.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;

public class ConvertersTest {

	@Test
	public void convertersRoundTripAndReadShortTimes() {
		LocalDateConverter dates = new LocalDateConverter();
		LocalDate day = LocalDate.of(2021, 3, 5);
		// Formatting a date and parsing the text back gives the same day.
		assertEquals(day, dates.fromString(dates.toString(day)));
		assertEquals("", dates.toString(null));
		// text that is no date gives today
		assertEquals(LocalDate.now(), dates.fromString("soon"));

		LocalTimeConverter times = new LocalTimeConverter();
		assertEquals("09:05", times.toString(LocalTime.of(9, 5)));
		assertEquals(LocalTime.of(9, 5), times.fromString("09:05"));
		// typed without the colon or the leading zero
		assertEquals(LocalTime.of(14, 30), times.fromString("1430"));
		// Three digits are read as one hour digit and two minute digits: 930 is 9:30.
		assertEquals(LocalTime.of(9, 30), times.fromString("930"));
		assertNull(times.fromString(""));
		// An hour past 23 gives null, like empty text.
		assertNull(times.fromString("25:00"));
	}
}
