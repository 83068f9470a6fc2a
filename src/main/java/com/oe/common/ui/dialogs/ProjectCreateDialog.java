/*
 * Asks for a new project name, with typed text passing through the project-name filter; OK stays
 * disabled while the text equals the reserved samples project name, an exact, case-sensitive check
 * rerun on every text change, so any other name, including a differently cased one, can be
 * confirmed.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;

/**
 * Dialog for creation of new project
 */
public class ProjectCreateDialog extends TextInputDialog {


    /**
     * Creates dialog
     */
    public ProjectCreateDialog() {
        setTitle(Res.get("dialog.create.project.title"));
        setHeaderText(Res.get("dialog.create.project.header"));
        setContentText(Res.get("dialog.create.project.label"));

        /** Filters name */
        Forms.installProjectNameFilter(getEditor());

        /** Disables 'reserved' names like samples */
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> getEditor().getText().equals(Const.SAMPLES_PROJECT_NAME), getEditor().textProperty()));

    }

}
