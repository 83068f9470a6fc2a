package com.oe.common.util;

import java.util.List;
import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * A local part of word characters and . % + ' -, one or more domain labels, and a last label
	 * of at least two letters.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * The header (when not empty) and then each item, one a line.
	 */
	public static String formatOnePerLine(String header, List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (header != null && !header.isEmpty()) {
			sb.append(header).append('\n');
		}
		// An empty list leaves the header and its newline: ("H", []) gives "H\n".
		sb.append(String.join("\n", list));
		return sb.toString();
	}

	/**
	 * Wraps text at word boundaries into lines of at most width characters; a longer word stands
	 * on a line of its own. Line breaks in text are kept.
	 */
	public static String helpFormat(String text, int width) {
		StringBuilder sb = new StringBuilder();
		// Limit -1 keeps empty trailing paragraphs as empty lines.
		for (String paragraph : text.split("\n", -1)) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			int lineLength = 0;
			// A blank paragraph trims to "", which splits to one empty word, so the empty line
			// survives.
			for (String word : paragraph.trim().split("\\s+")) {
				// The 1 is the separating space. At width 9, "one two" (7) plus " three" would
				// make 13, so "three" starts a new line.
				if (lineLength > 0 && lineLength + 1 + word.length() > width) {
					sb.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					sb.append(' ');
					lineLength++;
				}
				sb.append(word);
				lineLength += word.length();
			}
		}
		return sb.toString();
	}

	public static boolean isValidEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}
}
