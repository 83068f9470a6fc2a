/*
 * Shows an ExampleDocument's text in a TextArea, linked to the document by a two-way binding that
 * lasts from construction until onBeforeDestroy.
 */
package com.oe.example;

import com.oe.common.ui.IClientDocumentEditor;

import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

/**
 * Edits the example document's text in one text area.
 */
public class ExampleEditor implements IClientDocumentEditor {

	private final ExampleDocument document;
	private final TextArea textArea = new TextArea();
	private final BorderPane top = new BorderPane(textArea);

	public ExampleEditor(ExampleDocument document) {
		this.document = document;
		// The two-way binding sets the area's text to the document's text, then passes each edit
		// on either side to the other.
		textArea.textProperty().bindBidirectional(document.textProperty());
	}

	@Override
	public Node getTopNode() {
		return top;
	}

	@Override
	public void onAfterCreate() {
	}

	@Override
	public void onBeforeDestroy() {
		// After this, changes on either side no longer reach the other.
		textArea.textProperty().unbindBidirectional(document.textProperty());
	}
}
