/*
 * String constants holding Word style names and one value ending in a colon.
 */
package com.oe.common.reports;

public class WordStyle {

	public static final String SECOND_EDITION = "2ndEdition:";
	public static final String NORMAL = "Normal";
	public static final String TITLE = "Title";
	public static final String HYPERLINK = "Hyperlink";
	
}
