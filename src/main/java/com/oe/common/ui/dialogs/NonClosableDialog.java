package com.oe.common.ui.dialogs;

import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

/**
 * A modal dialog without window decorations, so the user has no close box; it closes when the
 * subclass closes it.
 */
public class NonClosableDialog<T> extends Dialog<T> {

	public NonClosableDialog() {
		// Style and modality must be set before the dialog is first shown.
		initStyle(StageStyle.UNDECORATED);
		initModality(Modality.APPLICATION_MODAL);
	}
}
