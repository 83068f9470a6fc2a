package com.oe.common.framework;

/**
 * Used in conjunction with IReceiver and InternalClipboard for cut and copy
 * transfers.
 */
public interface IClipboardable {
	/** value to hand over for cut operations */
	Object getValueForCut();

	/** value to hand over for copy operations */
	Object getValueForCopy();

	/** use to remove object after a cut has been pasted */
	void removeAfterCut();
}
