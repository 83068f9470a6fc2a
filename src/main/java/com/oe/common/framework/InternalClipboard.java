/*
 * Process-wide singleton holding the current clipboard item in an observable property plus a
 * separate cut flag; listeners hear each change of the item, including the one made by clear().
 */
package com.oe.common.framework;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

/**
 * To be used in conjunction with IClipboardable and IReceiver. Holds the
 * current clipboard object and whether a cut is wanted.
 */
public class InternalClipboard {
    private static final InternalClipboard instance = new InternalClipboard();

    public static InternalClipboard inst() { return instance; }

	private final ObjectProperty<IClipboardable> value = new SimpleObjectProperty<>();
	private boolean wantCut = false;
	
	private InternalClipboard() {
	}
	
	public void addChangeListener(ChangeListener listener) {
		value.addListener(listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		value.removeListener(listener);
	}
	
	/**
	 * Leaves wantCut as it was, so after a cut the flag stays set until setWantCut(false) or
	 * clear() runs.
	 */
	public void set(final IClipboardable obj) {
		value.set(obj);
	}
	
	public IClipboardable get() {
		return value.get();
	}
	
	public void clear() {
		value.set(null);
		// clear() is the only method that resets both the item and the flag together.
		wantCut = false;
	}
	
	public boolean isEmpty() {
		return value.get() == null;
	}
	
	public ObjectProperty<IClipboardable> valueProperty() {
		return value;
	}
	
	public void setWantCut(final boolean wantCut) {
		this.wantCut = wantCut;
	}
	
	public boolean isWantCut() {
		return wantCut;
	}
}
