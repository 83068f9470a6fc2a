/*
 * Wraps FXMLLoader. The constructor resolves the FXML file relative to the given object's class
 * and attaches the shared resource bundle. Chained root, controller and resources calls configure
 * the loader before load builds the scene graph and rethrows any IOException unchecked.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FXMLLoader wrapper.
 */
public final class FxmlHelper {
	private static final Logger log = LoggerFactory.getLogger(FxmlHelper.class);
	public FxmlHelper(@NonNull Object obj, @NonNull String file) {
		// FXMLLoader falls back to the thread's context class loader, so this lets classes named
		// in the FXML resolve through this library's loader.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			loader = new FXMLLoader(obj.getClass().getResource(file), Res.getBundle());
		} catch (Error e) {
			log.error("Error in FxmlHelper", e);
			throw e;
		}
	}

	public FxmlHelper root(@NonNull Object obj) {
		loader.setRoot(obj);

		return this;
	}

	public FxmlHelper controller(@NonNull Object obj) {
		loader.setController(obj);

		return this;
	}

	public FxmlHelper resources(@NonNull ResourceBundle resources) {
		loader.setResources(resources);

		return this;
	}

	public <T> T load() {
		try {
			// The cast is unchecked, so a wrong T only fails at the caller's assignment.
			return (T) loader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	private final FXMLLoader loader;
}
