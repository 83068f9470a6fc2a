/*
 * Supplies the cells of a project tree. Each cell shows its entry's name without the document
 * suffix, an icon for the entry type and a style class for its modified status. A shared listener
 * is attached to the entry in updateItem and detached before the item changes, so the cell redraws
 * whenever observed properties change. Editing swaps the label for a text field. Enter converts
 * the typed text back into the entry, and commitEdit restores the old name when the new one
 * already exists. Select-file-only mode turns off listeners, status styles and debug text.
 */
package com.oe.common.ui.projects;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.services.IConstService;
import com.oe.common.ui.Forms;
import com.oe.common.util.ServiceUtil;

import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

public class ProjectTreeViewCellFactory implements Callback<TreeView<ProjectEntry>, TreeCell<ProjectEntry>> {
	/**
	 * Passed unchanged to every cell this factory creates.
	 */
	final boolean selectFileOnlyMode;

	public ProjectTreeViewCellFactory() {
		this(false);
	}

	public ProjectTreeViewCellFactory(boolean selectFileOnlyMode) {
		this.selectFileOnlyMode = selectFileOnlyMode;
	}

	@Override
	public TreeCell<ProjectEntry> call(TreeView<ProjectEntry> param) {
		return new ProjectEntryTreeCell(selectFileOnlyMode);
	}

	private static class ProjectEntryTreeCell extends TextFieldTreeCell<ProjectEntry> {
		/**
		 * Kept as one instance so that removeListener detaches the same object addListener
		 * attached; a fresh lambda would never match.
		 */
		final InvalidationListener redrawListener = (observable) -> updateCell();
		final boolean selectFileOnlyMode;
		private TextField textField;
		/**
		 * Filename captured in startEdit; commitEdit writes it back on a name clash, because
		 * fromString has already overwritten the entry's filename by then.
		 */
		private String oldName;

		ProjectEntryTreeCell(boolean selectFileOnlyMode) {
			this.selectFileOnlyMode = selectFileOnlyMode;
			setConverter(new StringConverter<ProjectEntry>() {
				@Override
				public String toString(ProjectEntry object) {
					// While editing, the field gets only the bare name without the suffix;
					// otherwise the display text, which may carry debug details.
					if (ProjectEntryTreeCell.this.isEditing()) {
						return object != null ?
							StringUtils.removeEnd(object.getFilename(), ServiceUtil.get(IConstService.class).getDocSuffix())
							: "";
					}
					return getEntryText(object);
				}

				@Override
				public ProjectEntry fromString(String string) {
					ProjectTreeItem entry = (ProjectTreeItem) ProjectEntryTreeCell.this.getTreeItem();
					// Mutates the entry in place and returns the same object. The suffix is
					// appended only to FILE entries, so typing "notes" becomes "notes" plus the
					// document suffix, while project names stay as typed.
					if (!string.endsWith(ServiceUtil.get(IConstService.class).getDocSuffix()) && entry.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
						string += ServiceUtil.get(IConstService.class).getDocSuffix();
					}
					entry.getValue().setFilename(string);
					return entry.getValue();
				}
			});
		}

		@Override
		public void startEdit() {
			// Entries whose mayEdit is false get a non-editable cell in updateItem, so they never
			// enter edit mode here.
			if (!this.isEditable() || !this.getTreeView().isEditable()) {
				return;
			}
			oldName = getItem().getFilename();
			super.startEdit();

			// Created on the first edit and reused afterwards; the filter is chosen by the entry
			// type at creation.
			if (textField == null) {
				createTextField();
			}
			textField.setText(getConverter().toString(getItem()));
			setText(null);
			setGraphic(textField);
			textField.requestFocus();
			textField.selectAll();
		}

		private void createTextField() {
			textField = new TextField(getConverter().toString(getItem()));
			if (getItem().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
				Forms.installFilenameFilter(textField);
			} else {
				Forms.installProjectNameFilter(textField);
			}
			textField.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent t) {
					if (t.getCode() == KeyCode.ENTER) {
						// Enter converts, and thereby renames the entry, before committing, then
						// hands focus back to the tree so the field stops receiving keys.
						ProjectEntryTreeCell.this.commitEdit(ProjectEntryTreeCell.this.getConverter().fromString(textField.getText()));
						ProjectEntryTreeCell.this.getTreeView().requestFocus();
					} else if (t.getCode() == KeyCode.ESCAPE) {
						cancelEdit();
					}
				}
			});
		}

		@Override
		public void updateItem(ProjectEntry entry, boolean empty) {
			// Detach from the previous item before super replaces it; otherwise the old entry
			// would keep redrawing this reused cell.
			if (getItem() != null) {
				removeListener(getItem());
			}
			super.updateItem(entry, empty);

			if (!empty && entry != null) {
				updateCell();
				addListener(getItem());
				setEditable(entry.mayEdit());
			}
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			updateCell();
		}

		@Override
		public void commitEdit(ProjectEntry newValue) {
			// The name is restored before cancelling so the redraw in cancelEdit shows the old
			// filename.
			if (ProjectCollaborationPane.nameAlreadyExists((ProjectTreeItem) getTreeItem(), newValue.getFilename())) {
				newValue.setFilename(oldName);
				cancelEdit();
			} else {
				super.commitEdit(newValue);
			}
		}

		private void addListener(ProjectEntry entry) {
			// With no listeners, the cell is only redrawn through updateItem and cancelEdit.
			if (selectFileOnlyMode) {
				return;
			}

			entry.filenameProperty().addListener(redrawListener);
			entry.hashProperty().addListener(redrawListener);
			entry.attachesProperty().addListener(redrawListener);
			// Only the hashes of the current attaches are observed; additions or removals reach
			// the cell through attachesProperty.
			entry.getAttaches().forEach(attach -> {
				attach.hashProperty().addListener(redrawListener);
			});
			entry.childrenProperty().addListener(redrawListener);
			entry.getChildren().forEach(child -> {
				child.hashProperty().addListener(redrawListener);
			});
			entry.modifiedStatusProperty().addListener(redrawListener);
		}

		private void removeListener(ProjectEntry entry) {
			if (selectFileOnlyMode) {
				return;
			}

			entry.filenameProperty().removeListener(redrawListener);
			entry.hashProperty().removeListener(redrawListener);
			entry.attachesProperty().removeListener(redrawListener);
			entry.getAttaches().forEach(attach -> {
				attach.hashProperty().removeListener(redrawListener);
			});
			entry.childrenProperty().removeListener(redrawListener);
			entry.getChildren().forEach(child -> {
				child.hashProperty().removeListener(redrawListener);
			});
			entry.modifiedStatusProperty().removeListener(redrawListener);
		}

		private String getHashText(ProjectEntry object) {
			// A null, empty or "0" hash counts as not yet computed and shows the loading text
			// instead.
			if (object.getHash() == null || object.getHash().isEmpty() || object.getHash().equals("0")) {
				return " (" + Res.get("collaboration.loading.hash") + ")";
			} else {
				return " (hash: " + object.getHash() + ")";
			}
		}

		private String getEntryText(ProjectEntry entry) {
			if (entry == null) {
				return "";
			}

			String filename = StringUtils.removeEnd(entry.getFilename(), ServiceUtil.get(IConstService.class).getDocSuffix());
			// Hash, status and attach details appear only when the debug flag is on and the cell
			// is not in select-file-only mode.
			if (!Const.showDebugInfo || selectFileOnlyMode) {
				return filename;
			}

			String hashText = entry.getEntryType().equals(ProjectEntry.EntryType.FILE) ? getHashText(entry) + " " + entry.getModifiedStatus() : "";
			// Only files with attaches append the attach count and each attach's hash and status,
			// joined by commas.
			if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE) && entry.getAttaches().size() > 0) {
				return filename + hashText + " (" + entry.getAttaches().size() + " attaches) "
					+ entry.getAttaches().stream().map(projectEntry -> getHashText(projectEntry) + " " + projectEntry.getModifiedStatus()).collect(Collectors.joining(", "));
			}
			return filename + hashText;
		}

		protected void updateCell() {
			// Clear every status style first, since a reused cell would otherwise pile up classes
			// from earlier entries.
			getStyleClass().removeAll(EntryModifiedStatus.allStyles());
			if (ProjectEntryTreeCell.this.getItem() != null && !selectFileOnlyMode) {
				getStyleClass().add(ProjectEntryTreeCell.this.getItem().getModifiedStatus().getStyle());
			}

			setText(getEntryText(getItem()));
			Image image;
			// The project named like the samples project gets the sample icon instead of the
			// project icon.
			if (getItem().getEntryType().equals(ProjectEntry.EntryType.PROJECT) && getItem().getFilename().equals(Const.SAMPLES_PROJECT_NAME)) {
				image = new Image(ProjectEntry.EntryType.SAMPLE.getImg());
			} else {
				image = new Image(getItem().getEntryType().getImg());
			}
			setGraphic(new ImageView(image));
		}
	}
}
