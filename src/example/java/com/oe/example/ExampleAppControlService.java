/*
 * Plugs the example's document type into DefaultAppControlService: the library asks it for a new
 * ExampleDocument, for that document class, and for an ExampleEditor over a given document.
 */
package com.oe.example;

import com.oe.common.model.IClientDocument;
import com.oe.common.services.DefaultAppControlService;
import com.oe.common.ui.IClientDocumentEditor;

import javafx.application.Application;

/**
 * Hands the library the example's document type and editor.
 */
public class ExampleAppControlService extends DefaultAppControlService {

	public ExampleAppControlService(Application app) {
		super(app);
	}

	@Override
	public IClientDocument createClientDocument() {
		return new ExampleDocument();
	}

	@Override
	public Class getClientDocumentClass() {
		return ExampleDocument.class;
	}

	@Override
	public IClientDocumentEditor createClientDocumentEditor(IClientDocument document) {
		// The cast throws ClassCastException for any document that is not an ExampleDocument.
		return new ExampleEditor((ExampleDocument) document);
	}
}
