/*
 * Checks Concerns.format with and without a header, and TextUtil.helpFormat wrapping at word
 * boundaries.
 */
package com.oe.common.framework;

import static org.junit.Assert.assertEquals;

import com.oe.common.util.TextUtil;

import org.junit.Test;

public class ConcernsTest {

	@Test
	public void formatsOneConcernALineUnderTheHeader() {
		Concerns concerns = new Concerns();
		concerns.add("Name is empty");
		concerns.add("Text is empty");

		assertEquals("Problems:\nName is empty\nText is empty", concerns.format("Problems:"));
		assertEquals("Name is empty\nText is empty", concerns.format());
	}

	@Test
	public void helpTextWrapsAtWordsWithinTheWidth() {
		// With width 9, "one two" has length 7; adding " three" would make 13, so three starts a
		// new line; three plus " four" would make 10, so four does too.
		assertEquals("one two\nthree\nfour", TextUtil.helpFormat("one two three four", 9));
		// The 21-character word is longer than the width, so it stays whole on its own line.
		assertEquals("averyveryverylongword\nx", TextUtil.helpFormat("averyveryverylongword x", 9));
	}
}
