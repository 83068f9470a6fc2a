package com.oe.common.framework;

/**
 * To be used in conjunction with IClipboardable and InternalClipboard. Allows a
 * clean way of having objects with pre-defined cut, copy, paste, rename etc
 * operations.
 */
public interface IReceiver
{
	/** use to enable or disable the add command */
	boolean canCreate();
	
	/** use to enable or disable the cut command */
	boolean canCut();

	/** use to enable or disable the copy command */
	boolean canCopy();
	
	/**
	 * use to enable or disable the paste command. Object is what user wants to
	 * paste
	 */
	boolean canPaste(Object item);
	
	/** use to enable or disable the rename command */
	boolean canRename();
	
	/** use to enable or disable the delete command */
	boolean canDelete();

	/** use for add operations */
	void create();
	
	/** use for paste operations. Object is what user wants to paste */
	void paste(Object item);
	
	/** use for duplicate operations */
	void duplicate();

	/** use for rename operations */
	void rename();
	
	/** use for delete operations */
	void delete();
}
