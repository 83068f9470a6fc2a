/*
 * Declares one switch for turning a mask on or off.
 */
package com.oe.common.ui;

public interface IMaskable {
	public void setMaskEnabled(boolean flag);
}
