/*
 * Checks Counter: after values are counted one by one, it reports the most frequent value, any
 * ties, values seen more than once, and expected values never seen.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CounterTest {

	@Test
	public void findsTheMajorityTiesDuplicatesAndMissingValues() {
		Counter<String> counter = new Counter<>();
		Arrays.asList("a4", "a4", "letter", "a4").forEach(counter::count);
		// The counts are a4: 3 and letter: 1, so a4 is the only majority.
		assertEquals("a4", counter.singleMajority().get());
		// Only a4 was counted more than once.
		assertEquals(Arrays.asList("a4"), counter.duplicates());

		counter.count("letter");
		counter.count("letter");
		// a tie has no single majority, but both are pluralities
		assertFalse(counter.singleMajority().isPresent());
		assertEquals(new HashSet<>(Arrays.asList("a4", "letter")), new HashSet<>(counter.pluralities()));
		// Of a4 and a5, only a5 was never counted.
		assertEquals(Arrays.asList("a5"), counter.listMissing(Arrays.asList("a4", "a5")));
	}
}
