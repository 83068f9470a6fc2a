/*
 * Converts LocalDate values to and from dd-MMM-yyyy text for JavaFX controls; null or
 * unformattable dates become "", while unparsable text, null included, becomes today's date.
 */
package com.oe.common.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.util.StringConverter;

public class LocalDateConverter extends StringConverter<LocalDate> {
	private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy");

	@Override
	public String toString(LocalDate object) {
		if (object == null) {
			return "";
		}
		try {
			return object.format(formatter);
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	public LocalDate fromString(String string) {
		try {
			return LocalDate.from(formatter.parse(string));
		} catch (Exception ex) {
			return LocalDate.now();
		}
	}

}
