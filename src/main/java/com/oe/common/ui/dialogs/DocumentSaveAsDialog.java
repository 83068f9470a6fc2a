package com.oe.common.ui.dialogs;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectManager;
import com.oe.common.ui.Forms;
import com.oe.common.util.FileUtil;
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
 * Dialog for saving a document under a new project and filename.
 */
public class DocumentSaveAsDialog extends Dialog {

	private static final Logger log = LoggerFactory.getLogger(DocumentSaveAsDialog.class);
	
	private final double VALUE_COL_WIDTH = 150.0;
	private final int COL_LABEL = 0;
	private final int COL_VALUE = 1;
	private final int COL_CONTROL = 2;
	
	private Label hint;
	private Label lblProjectOld;
	private Label valueProjectOld;
	private Label lblDocNameOld;
	private Label valueDocNameOld;
	private Label lblProject;
	private ComboBox<String> comboProject;
	private Label lblDocName;
	private TextField fieldDocName;
	private Optional<ClientDocumentId> srcId;
	private ClientDocumentId destId;
	private Button btnNewProject;

	/**
	 * Create a dialog for saving a document under a new project and filename. 
	 * <p>
	 * If the source Id is NOT given or is the Home document the Old Project will display
	 * as "-". If the source Id is present and the id is not a Home document then the 
	 * Old Project and Old Document Name columns will contain the project and document
	 * name from the document's absolute file path, NOT its title.
	 * <p>
	 * Verification: When the document is renamed, it is verified that (a) a project has 
	 * been selected, (b) the filename is not blank, (c) the project exists, and (d) there
	 * is an active document.
	 * @param srcId the id that identifies the document being saved
	 */
	public DocumentSaveAsDialog(Optional<ClientDocumentId> srcId) {
		super();
		hint = Forms.createLabel();
		lblProjectOld = Forms.createLabel();
		valueProjectOld = Forms.createLabel();
		lblDocNameOld = Forms.createLabel();
		valueDocNameOld = Forms.createLabel();
		lblProject = Forms.createLabel();
		comboProject = new ComboBox<>();
		lblDocName = Forms.createLabel();
		fieldDocName = Forms.createTextField();
		btnNewProject = Forms.createButton();
		this.srcId = srcId;

		getDialogPane().getStylesheets().add("style.css");
		setTitle(Res.get("dialog.saveas.title"));

		VBox content = Forms.createVBox();
		hint.setText(Res.get("dialog.saveas.hint"));
		GridPane grid = Forms.createGrid();
		int row = 0;

		lblProjectOld.setText(Res.get("dialog.saveas.project.old"));
		// The home document has no project directory, so its old project shows as "-" while its
		// old name is still extracted.
		if (srcId.isPresent() && !srcId.get().equals(Const.DOC_ID_HOME))
			valueProjectOld.setText(FileUtil.extractParentDirectoryName(srcId.get().getValue()));
		else
			valueProjectOld.setText("-");
		grid.add(lblProjectOld, COL_LABEL, row); grid.add(valueProjectOld, COL_VALUE, row); row++;

		lblDocNameOld.setText(Res.get("dialog.saveas.docname.old"));
		if (srcId.isPresent())
			valueDocNameOld.setText(FileUtil.extractDocumentName(srcId.get().getValue()));
		else
			valueDocNameOld.setText("-");
		grid.add(lblDocNameOld, COL_LABEL, row); grid.add(valueDocNameOld, COL_VALUE, row); row++;

		lblProject.setText(Res.get("dialog.saveas.project"));
		List<String> projectNames = ProjectManager.inst().listProjectNames();
		btnNewProject.setText(Res.get("dialog.saveas.button.new.project"));
		btnNewProject.setOnAction(ae -> popupNewProjectDialog());
		comboProject.getItems().addAll(projectNames);
		comboProject.setPrefWidth(VALUE_COL_WIDTH);
		grid.add(lblProject, COL_LABEL, row); grid.add(comboProject, COL_VALUE, row); grid.add(btnNewProject, COL_CONTROL, row); row++;

		lblDocName.setText(Res.get("dialog.saveas.docname"));
		fieldDocName.setPrefWidth(VALUE_COL_WIDTH);
		Forms.installFilenameFilter(fieldDocName);
		grid.add(lblDocName, COL_LABEL, row); grid.add(fieldDocName, COL_VALUE, row);

		getDialogPane().getButtonTypes().addAll(ButtonType.OK,ButtonType.CANCEL);
		Button btnOK = (Button)getDialogPane().lookupButton(ButtonType.OK);
		// Consuming the OK action when verification fails keeps the dialog open, so destId is only
		// set on an accepted OK.
		btnOK.addEventFilter(ActionEvent.ACTION, event -> { if (!verifyUserInput()) event.consume(); });
		
		content.getChildren().addAll(hint,grid);
		getDialogPane().setContent(content);
	}
	
	/**
	 * Null unless OK was accepted after full verification.
	 */
	public ClientDocumentId getDestId() {
		return destId;
	}

	private boolean verifyUserInput() {
		
		// Prompt for project if none was selected
		if (comboProject.getSelectionModel().getSelectedItem() == null) {
			Message.error("dialog.saveas.error.no.selection");
			return false;
		}

		// Prompt for document name if none was specified
		fieldDocName.setText(fieldDocName.getText().trim());
		if (fieldDocName.getText().equals("")) {
			Message.error("dialog.saveas.error.no.title");
			return false;
		}
		
		// Verify the selected project directory still exists
		String projectName = comboProject.getSelectionModel().getSelectedItem();
		File file = ProjectManager.inst().calcFile(projectName, fieldDocName.getText());
		// The project directory may have been deleted after the list was loaded.
		if (!file.getParentFile().exists()) {
			String title = Res.get("message.title.internal.error");
			String msg = String.format(Res.get("dialog.saveas.error.no.project"), projectName);
			Message.error(title, msg);
			return false;
		}
		
		// Verify there is an active document
		if (srcId.isPresent() && !srcId.get().equals(Const.DOC_ID_HOME)) {
			// The id holds the absolute path of the computed destination file; an existing file
			// there is not rejected.
			destId = new ClientDocumentId(file.getAbsolutePath());
		} else {
			Message.internalError("dialog.saveas.error.no.active.document");
			return false;
		}

		return true;
	}

	// Display the New project dialog box, creating the project if successful and select it.
	private void popupNewProjectDialog() {
		ProjectCreateDialog dialog = new ProjectCreateDialog();
		Optional<String> result = dialog.showAndWait();
		if (result.isPresent() && !result.get().equals("")) {
			try {
				ProjectManager.inst().create(result.get());
			} catch (IOException ex) {
				log.error(ex.getMessage());
				Message.error(ex.getMessage());
				return;
			}
			// Added and selected only when create succeeded.
			comboProject.getItems().add(result.get());
			comboProject.getItems().sort(Comparator.<String>naturalOrder());
			comboProject.getSelectionModel().select(result.get());
		}
	}
}
