package com.oe.common.ui;

import javafx.scene.Node;

/**
 * This is the main interface to be implemented by editor
 * 
 *
 */
public interface IClientDocumentEditor {

	/**
	 * Gets the main node from which the document editor is constructed.
	 * 
	 * @return  the top node
	 */
	public Node getTopNode();
	
	/**
	 * Called after the editor has been created.
	 * It is conveninent to write initialization that starts async operations in this method.
	 */
	public void onAfterCreate();
	
	/**
	 * Called before the editor is destroyed. Write any cleanup code that is necessary when the editor is closed in this method.
	 */
	public void onBeforeDestroy();
}
