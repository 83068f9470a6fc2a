/*
 * Checks that the shared clipboard and selection objects from inst() tell a registered
 * ChangeListener each new value, which the listener records in seen. Both objects are
 * process-wide, so the listener is detached from each once its steps are done.
 */
package com.oe.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;

import org.junit.Test;

public class InternalClipboardTest {

	@Test
	public void clipboardAndSelectionTellListenersWhatChanged() {
		IClipboardable entry = new IClipboardable() {
			public Object getValueForCut() {
				return "entry";
			}

			public Object getValueForCopy() {
				return "entry";
			}

			public void removeAfterCut() {
			}
		};
		List<Object> seen = new ArrayList<>();
		ChangeListener<Object> listener = (o, old, value) -> seen.add(value);

		InternalClipboard clipboard = InternalClipboard.inst();
		clipboard.addChangeListener(listener);
		clipboard.set(entry);
		clipboard.setWantCut(true);
		assertTrue(clipboard.isWantCut());
		// clearing also turns the next paste back into a copy
		clipboard.clear();
		assertTrue(clipboard.isEmpty());
		assertFalse(clipboard.isWantCut());
		clipboard.removeChangeListener(listener);
		// The expected list shows that set reports the entry, clear reports null, and the cut flag
		// adds no change of its own.
		assertEquals(Arrays.asList(entry, null), seen);

		seen.clear();
		InternalSelection selection = InternalSelection.inst();
		selection.addChangeListener(listener);
		selection.set(entry);
		// Setting the same entry a second time reports nothing, because the list below holds the
		// entry only once before the null.
		selection.set(entry);
		selection.clear();
		selection.removeChangeListener(listener);
		assertEquals(Arrays.asList(entry, null), seen);
	}
}
