package com.oe.common.ui;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;

/**
 * A stackpane that adds the ability to mask the pane by display a masking pane onto it.
 */
public class MaskablePane extends StackPane {

	private Node masker;
	
	public MaskablePane(Node content) {
		this.getChildren().add(content);
	}
	
	/**
	 * Tells which masker node to display when displaying the mask.
	 * @param node
	 */
	public void setMasker(Node node) {
		this.masker = node;
	}
	
	/**
	 * Sets the mask to be enabled or not with some text that will be used as the masker text if the masker is a {@link MaskerPane}.
	 * @param enabled
	 * @param text
	 */
	public void setMaskEnabled(boolean enabled, String text) {
		// A MaskerPane is created lazily when no masker has been set.
		initMasker();
		if (masker != null) {
			if (masker instanceof MaskerPane) {
				((MaskerPane) masker).setText(text);
			}
		}
		if (enabled) {
			// Adding the masker twice is skipped, so repeated enable calls leave a single overlay
			// on top of the content.
			if (getChildren().contains(masker)) return;
			this.getChildren().add(masker);
		} else {
			// Removing a masker that is not shown does nothing.
			this.getChildren().remove(masker);
		}
	}
	
	public void setMaskEnabled(boolean enabled) {
		// Enabling without text sets an empty masker text.
		setMaskEnabled(enabled, "");
	}

	private void initMasker() {
		if (masker == null) {
			masker = new MaskerPane();
		}
	}
}
