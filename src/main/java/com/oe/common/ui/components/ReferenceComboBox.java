/*
 * A combo box of reference items whose list is loaded from a reference service through a callback
 * and shown by name. Typed text is matched case-insensitively against the items' names, and an
 * unmatched name becomes a new instance from the service that is added to the items. setService
 * loads the list and applies the given selection. It then applies any id stored earlier by
 * setValueById, so an id can be set before the list arrives.
 */
package com.oe.common.ui.components;

import com.oe.common.bundles.Res;
import com.oe.common.model.references.CommonReference;
import com.oe.common.services.references.IReferenceService;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceComboBox<T extends CommonReference> extends ComboBox<T> {
	private static final Logger log = LoggerFactory.getLogger(ReferenceComboBox.class);
	private IReferenceService<T> service;
	/**
	 * Id waiting to be applied; it is kept until an item with that id is in the list, then
	 * cleared.
	 */
	private Long storedId;
	
	public ReferenceComboBox() {
		init();

	}
	
	public ReferenceComboBox(IReferenceService<T> service) {
		init();
		setService(service, null);
	}
	
	private void init() {	
		editableProperty().addListener(new ChangeListener<Boolean>(){

			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				setPromptText(newValue ? Res.get("controls.combobox.prompt") : "");				
			}
		});
		
		setConverter(new StringConverter<T>() {
			
			@Override
			public String toString(T object) {
				return object != null ? object.getName() : "";
			}
			
			@Override
			public T fromString(String string) {
				T instance;
				try {
					// Empty text gives a null value instead of creating a reference with no name.
					if (string.isEmpty()) return null;
					Optional<T> first = getItems().stream().filter(t -> t.getName().equalsIgnoreCase(string)).findFirst();
					
					if (first.isPresent()) {
						return first.get();
					} else {
						// The new instance is added to the items, so typing the same name again
						// finds it instead of creating another.
						instance = service.createReferenceInstance(string);
						getItems().add(instance);
						return instance;
					}
				} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
					log.error("Error in ReferenceCombobox", e);
				}
				return null;
			}
		});
		
		setOnKeyPressed(event -> {
			if (!isEditable()) {
				// In editable mode these keys edit the text, so only a non-editable box clears its
				// value this way.
				if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
					setValue(null);
				}
			}
		});
	}
	
	public void setService(IReferenceService<T> service, T selection) {
		this.service = service;
		try {
			service.getList(res -> {
				// A selection missing from the loaded list is appended so that setValue can show
				// it.
				if (selection != null && !res.contains(selection)) {
					res.add(selection);
				}
				getItems().clear();
				getItems().addAll(res);
				// The given selection is set, then a pending id set through setValueById before the
				// list arrived is applied.
				setValue(selection);
				updateStoredValue();
			});			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void updateStoredValue() {
		if (storedId != null) {
			// storedId is unboxed, so ids are compared by value.
			Optional<T> first = getItems().stream().filter(t -> t.getId() == storedId.longValue()).findFirst();
			if (first.isPresent()) {
				setValue(first.get());
				storedId = null;
			}
		} else {
			// With no pending id, the selection model is synced to the current value.
			getSelectionModel().select(getValue());
		}
	}
	
	public void setValueById(long id) {
		storedId = id;
		updateStoredValue();
	}
	
	// update the object referenced in the items.
	public void updateReferenceId(T newValue) {
		List<T> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			// Names are compared exactly here, case-sensitively, and only the first match gets the
			// new id.
			if (items.get(i).getName().equals(newValue.getName())) {
				items.get(i).setId(newValue.getId());
				break;
			}
		}
	}
}
