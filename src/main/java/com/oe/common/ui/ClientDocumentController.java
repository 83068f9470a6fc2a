package com.oe.common.ui;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;

import javafx.scene.Node;

/**
 * This class contains the model implementation for a given client document.
 * 
 * If you can, don't extend this class. Instead make this class a member of a class which you can extend.
 */
public class ClientDocumentController {

	private IClientDocument data;
	private IClientDocumentEditor editor;
	
	
	public ClientDocumentController(IClientDocument data, IClientDocumentEditor editor) {
		this.data = data;
		this.editor = editor;
	}
	
	public Node getTopNode() {
		return editor.getTopNode();
	}
	
	public String getWorkspaceKey() {
		// The workspace key is the string value of the document id.
		return data.getClientDocumentId().getValue();
	}

	public ClientDocumentId getId() {
		return data.getClientDocumentId();
	}
	
	/**
	 * must be called right after the editor has been constructed, so that any asynchronous operation can be started.
	 */
	public void onAfterCreate() {
		editor.onAfterCreate();
	}

	/**
	 * Must be called when the editor view is about to be closed.
	 */
	public void onBeforeDestroy() {
		editor.onBeforeDestroy();
		// The editor reference is dropped after destroy, so any later call to getTopNode,
		// onAfterCreate or onBeforeDestroy throws a NullPointerException.
		editor = null;
	}
}
