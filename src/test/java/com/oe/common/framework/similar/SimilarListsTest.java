/*
 * Tests the two similarity-aware collections with Entry, whose isSimilar compares names only.
 * SimilarArrayList refuses an element similar to one it already holds. SimilarFilteredList over an
 * observable source keeps only the first of similar elements that pass its predicate, and it
 * filters again when the predicate is replaced.
 */
package com.oe.common.framework.similar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.Test;

public class SimilarListsTest {

	/** Similar when the names are equal, whatever the note. */
	private static class Entry implements ISimilar {
		final String name;
		final String note;

		Entry(String name, String note) {
			this.name = name;
			this.note = note;
		}

		@Override
		public boolean isSimilar(Object other) {
			return other instanceof Entry && ((Entry) other).name.equals(name);
		}
	}

	@Test
	public void similarListsKeepOnlyTheFirstOfSimilarElements() {
		Entry first = new Entry("risk", "first");
		Entry again = new Entry("risk", "again");
		Entry other = new Entry("cause", "x");

		SimilarArrayList list = new SimilarArrayList();
		list.add(first);
		// add answers false because again has the same name as first, and the list keeps first.
		assertFalse(list.add(again));
		list.add(other);
		assertEquals(Arrays.asList(first, other), list);

		// a source filled after the filtered list is made, filtered by a predicate set before that
		ObservableList<Entry> source = FXCollections.observableArrayList();
		SimilarFilteredList<Entry> filtered = new SimilarFilteredList<>(source, e -> true);
		filtered.setPredicate(e -> !e.note.equals("x"));
		source.addAll(first, again, other);
		// other fails the predicate on its note, and again is dropped as similar to first, which
		// leaves only first.
		assertEquals(Arrays.asList(first), filtered.getFilteredList());
		filtered.setPredicate(e -> true);
		// The new predicate filters the same source again: other now passes, and again is still
		// dropped as similar to first.
		assertEquals(Arrays.asList(first, other), filtered.getFilteredList());
	}
}
