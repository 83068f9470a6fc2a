package com.oe.common.ui.dialogs;

import com.oe.common.ui.projects.ProjectCollaborationPane;
import com.oe.common.ui.projects.ProjectEntry;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Core open file dialog
 */
public class FileOpenDialog extends Dialog<File> {


    /**
     * File tree for selecting a file
     */
    ProjectCollaborationPane pane = new ProjectCollaborationPane(true);


    /**
     * Creates dialog
     */
    public FileOpenDialog() {
        setResizable(true);

        pane.setSelectFileMode(true);


        getDialogPane().getStylesheets().add("style.css");
        getDialogPane().setContent(pane);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CLOSE);
        // No button stands for a file: the result stays null unless OK's handler sets it.
        setResultConverter(buttonType -> null);

        // The OK button starts disabled, so its handler runs only after the selection listener
        // below has seen a file.
        final Button btnOk = (Button)getDialogPane().lookupButton(ButtonType.OK);
        btnOk.setDisable(true);
        btnOk.setOnAction(event -> {
            // The result is the entry's path as returned by getPathToEntry(true), wrapped in a
            // File; the dialog's result is null on CLOSE.
            setResult(new File(pane.getLocalTree().getSelectionModel().getSelectedItem().getValue().getPathToEntry(true).toString()));
        });

        /** Disable 'OK' button if no node is selected or the selected node is not a file */
        pane.getLocalTree().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Disables OK for no selection, a tree item without a value, or any entry type other
            // than FILE.
            btnOk.setDisable(newValue == null || newValue.getValue() == null || !newValue.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE));
        });

    }



}
