/*
 * Converts LocalTime to and from 24-hour "HH:mm" text for JavaFX controls, accepting shorthand
 * input typed without a colon.
 */
package com.oe.common.util;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.util.StringConverter;

public class LocalTimeConverter extends StringConverter<LocalTime> {

	@Override
	public String toString(LocalTime object) {
		if (object == null) {
			return "";
		}
		try {
			return object.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()));
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	public LocalTime fromString(String string) {
		// Empty text means no time. On a parse failure, 3-character input gets a leading zero, and
		// colon-less input gets a colon after two characters, then parsing is retried. For
		// example, "930" becomes "0930" and then "09:30"; text that still fails returns null.
		if(string.isEmpty()){
			return null;
		}
		try {
			return LocalTime.from(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).parse(string));
		} catch (Exception ex) {
			if(string.length() == 3){
				string = "0" + string;
				return fromString(string);
			}
			if(!string.contains(":") && string.length() >= 2){
				string = string.substring(0, 2) + ":" + string.substring(2);
				return fromString(string);
			}
			return null;
		}
	}

}
