/*
 * Asks for a project and a filename for a new document. The constructor fills the project combo
 * from ProjectManager and lays the controls out in a grid. It also filters the OK action through
 * verifyUserInput, so OK closes the dialog only when four checks pass: a project is selected, the
 * trimmed name is not blank, the project directory exists, and the target file does not. The
 * New-project button opens ProjectCreateDialog, creates that project, then adds and selects it in
 * the combo. Callers read the choice through getProjectName and getFileName.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.project.ProjectManager;
import com.oe.common.ui.Forms;
import com.oe.common.util.Message;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog allowing user to specify (1) a project and (2) a filename for a new document.
 */
public class DocumentCreateDialog extends Dialog {
	
	private static final Logger log = LoggerFactory.getLogger(DocumentCreateDialog.class);
	
	private final double VALUE_COL_WIDTH = 150.0;
	/**
	 * Grid columns: labels go in column 0, the combo or text field in column 1, and the
	 * New-project button in column 2 on the project row only.
	 */
	private final int COL_LABEL = 0;
	private final int COL_VALUE = 1;
	private final int COL_CONTROL = 2;
	
	private Label hint;
	private Label lblProject;
	private ComboBox<String> comboProject;
	private Label lblDocName;
	private TextField fieldDocName;
	private Button btnNewProject;

	/** Prompt the user for a project and a filename for a new document. */
	public DocumentCreateDialog() {
		super();
		hint = Forms.createLabel();
		lblProject = Forms.createLabel();
		comboProject = new ComboBox<>();
		lblDocName = Forms.createLabel();
		fieldDocName = Forms.createTextField();
		btnNewProject = Forms.createButton();

		getDialogPane().getStylesheets().add("style.css");
		setTitle(Res.get("dialog.create.document.title"));

		VBox content = Forms.createVBox();
		hint.setText(Res.get("dialog.create.document.hint"));
		GridPane grid = Forms.createGrid();
		int row = 0;

		lblProject.setText(Res.get("dialog.create.document.project"));
		// Project names are read once here, and later additions arrive only through
		// popupNewProjectDialog.
		List<String> projectNames = ProjectManager.inst().listProjectNames();
		btnNewProject.setText(Res.get("dialog.create.document.button.new.project"));
		btnNewProject.setOnAction(ae -> popupNewProjectDialog());
		comboProject.getItems().addAll(projectNames);
		comboProject.setPrefWidth(VALUE_COL_WIDTH);
		// Row 0 holds the project controls, and the increment puts the filename controls in row 1.
		grid.add(lblProject, COL_LABEL, row); grid.add(comboProject, COL_VALUE, row); grid.add(btnNewProject, COL_CONTROL, row); row++;

		lblDocName.setText(Res.get("dialog.create.document.docname"));
		fieldDocName.setPrefWidth(VALUE_COL_WIDTH);
		Forms.installFilenameFilter(fieldDocName);
		grid.add(lblDocName, COL_LABEL, row); grid.add(fieldDocName, COL_VALUE, row);

		getDialogPane().getButtonTypes().addAll(ButtonType.OK,ButtonType.CANCEL);
		Button btnOK = (Button)getDialogPane().lookupButton(ButtonType.OK);
		// Consuming the OK action when verification fails keeps the dialog open so the user can
		// correct the input. Cancel has no such filter.
		btnOK.addEventFilter(ActionEvent.ACTION, event -> { if (!verifyUserInput()) event.consume(); });
		
		content.getChildren().addAll(hint,grid);
		getDialogPane().setContent(content);
	}
	
	public String getProjectName() {
		// Returns null when no project is selected.
		return comboProject.getSelectionModel().getSelectedItem();
	}
	
	public String getFileName() {
		return fieldDocName.getText();
	}

	private boolean verifyUserInput() {
		
		// Prompt for project if none was selected
		if (comboProject.getSelectionModel().getSelectedItem() == null) {
			Message.error("dialog.create.document.error.no.selection");
			return false;
		}

		// Prompt for document name if none was specified
		fieldDocName.setText(fieldDocName.getText().trim());
		// The text was trimmed and written back just above, so a name of only spaces fails here
		// and an accepted name carries no surrounding whitespace.
		if (fieldDocName.getText().equals("")) {
			Message.error("dialog.create.document.error.no.filename");
			return false;
		}
		
		// Verify the selected project directory still exists
		String projectName = comboProject.getSelectionModel().getSelectedItem();
		// The parent of the computed file is treated as the project directory, which may have been
		// removed since the names were listed.
		File file = ProjectManager.inst().calcFile(projectName, fieldDocName.getText());
		if (!file.getParentFile().exists()) {
			String title = Res.get("message.title.internal.error");
			String msg = String.format(Res.get("dialog.create.document.error.no.project"), projectName);
			Message.error(title, msg);
			return false;
		}
		
		// Error if the file already exists
		if (file.exists()) {
			// An existing file is never overwritten, so the user must choose another name.
			Message.error("dialog.create.document.error.file.exists");
			return false;
		}
		
		return true;
	}
	
	// Display the New project dialog box, creating the project if successful and select it.
	private void popupNewProjectDialog() {
		ProjectCreateDialog dialog = new ProjectCreateDialog();
		Optional<String> result = dialog.showAndWait();
		// Nothing is created when the dialog closes without a result or with an empty name.
		if (result.isPresent() && !result.get().equals("")) {
			try {
				ProjectManager.inst().create(result.get());
			} catch (IOException ex) {
				log.error(ex.getMessage());
				Message.error(ex.getMessage());
				return;
			}
			// The name is added and selected only when create succeeded.
			comboProject.getItems().add(result.get());
			// Sorting after the append puts the new name in natural String order, e.g. adding "B"
			// to [A, C] gives [A, B, C].
			comboProject.getItems().sort(Comparator.<String>naturalOrder());
			comboProject.getSelectionModel().select(result.get());
		}
	}
}
