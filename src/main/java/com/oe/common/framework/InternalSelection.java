/*
 * Process-wide singleton sharing one selected object between controllers through an observable
 * property; one side calls set and the others receive change events.
 */
package com.oe.common.framework;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic way to share a selected object between various controllers. In
 * general, a controller will set selected and other controllers will listen.
 */
public class InternalSelection {
    private static final Logger log = LoggerFactory.getLogger(InternalSelection.class);

	private static InternalSelection instance = new InternalSelection();
	
	public static InternalSelection inst() { return instance; }

	private ObjectProperty objectProperty = new SimpleObjectProperty();
	
	private InternalSelection() {
	}
	
	public Object get() {
		return objectProperty.get();
	}

	public void set(Object value) {
		// Compares by reference: setting the same object, or null when already null, neither logs
		// nor notifies; each real change is logged at info level with the value's toString().
		if(objectProperty.get() != value) {
			log.info("InternalSelection.set(): " + (value == null ? "null" : value.toString()));
			objectProperty.set(value);
		}
	}
	
	public void clear() {
		set(null);
	}

	@SuppressWarnings("unchecked")
	public void addChangeListener(ChangeListener listener) {
		objectProperty.addListener(listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		objectProperty.removeListener(listener);
	}
}
