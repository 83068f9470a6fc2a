package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.Forms;
import com.oe.common.util.FileUtil;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy one set of files to another set of files on a background thread, displaying progress.
 * <p>
 * If the copy is cancelled or fails, the copied files that did not over-write a pre-existing
 * file are deleted again.
 * <p>
 * The lists of source and destination files must be the same size.
 */
public class FileCopyProgressDialog extends NonClosableDialog<Boolean> {

	private static final Logger log = LoggerFactory.getLogger(FileCopyProgressDialog.class);
	
	private List<File> srcList;
	private List<File> destList;
	private List<File> procList;
	/** The existList contains locations that had a pre-existing file that was overwritten. These files cannot be backed out. */
	private List<File> existList;
	
	private StackPane stackPane;
	private GridPane gridPane;
	private BorderPane maskPane;
	private Label lblFileCount, lblFileName;
	private ProgressBar barOverall, barFile;
	private CopyTask copyTask;
	
	// AtomicBoolean lets the copy loop on the background thread see a cancel set on the UI thread
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
	
	// Set to the copy error message if a copy operation failed
	private String copyError = null;
	
	/** Set to true when the dialog is ready to close itself */
	private boolean canClose = false;

	/**
	 * Create a copy progress dialog.
	 * @param srcList source file list
	 * @param destList destination file list - the files in these locations will be over-written
	 */
	public FileCopyProgressDialog(List<File> srcList, List<File> destList) {
		super();
		// Copies guard against the caller changing its lists while the background task iterates
		// them.
		this.srcList = new ArrayList<>(srcList);
		this.destList = new ArrayList<>(destList);
		procList = new ArrayList<>();
		existList = new ArrayList<>();
		
		getDialogPane().getStylesheets().add("style.css");
		getDialogPane().getStyleClass().add("dialog-pane-undecorated");
		setTitle(Res.get("dialog.file.copy.progress.title"));
		getDialogPane().setMinSize(500, 150);
		setResizable(true);

		stackPane = new StackPane();
		getDialogPane().setContent(stackPane);

		gridPane = Forms.createGrid();
		stackPane.getChildren().add(gridPane);
		
		lblFileCount = Forms.createLabel(formatFileCount(0));
		lblFileName = Forms.createLabel();		
		barOverall = new ProgressBar();
		barFile = new ProgressBar();
		barOverall.setProgress(0.0);
		barFile.setProgress(0.0);
		barOverall.setPrefWidth(500.0);
		barFile.setPrefWidth(500.0);
		
		gridPane.add(lblFileCount,0,0);
		gridPane.add(barOverall,1,0);
		gridPane.add(lblFileName,0,1);
		gridPane.add(barFile,1,1);
		
		// label column gets enough to fit
		gridPane.getColumnConstraints().add(0, new ColumnConstraints(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Priority.NEVER, HPos.LEFT, false));
		// progress bar column grows, not shrinks
		gridPane.getColumnConstraints().add(1, new ColumnConstraints(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE, Priority.ALWAYS, HPos.CENTER, true));
		
		// Set user-initiated cancel to ignore and set cancelRequested true if user presses cancel button.
		getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		Button btnCancel = (Button)getDialogPane().lookupButton(ButtonType.CANCEL);
		// Consuming the action stops the dialog from closing; the copy loop observes the flag and
		// the backout runs before closing.
		btnCancel.addEventFilter(ActionEvent.ACTION, event -> {
			btnCancel.setDisable(true);
			cancelRequested.set(true);
			event.consume();
		});

		// Don't allow the X to do anything until the dialog is ready to close itself
		setOnCloseRequest(event -> {
			if (canClose)
				close();
			else
				event.consume();
		});
		
		// If dialog is not cancelled and did not encounter an error, return true.
		// Otherwise return false.
		setResultConverter(new MyResultConverter());

		// Deferring the start until after showing ensures the progress UI is visible before the
		// task posts updates.
		setOnShown(event -> Platform.runLater(() -> startCopy()));
	}
	
	/** Get the list of successfully copied destination files. */
	public List<File> getProcList() {
		return procList;
	}
	
	/** The result is true unless the copy was cancelled or failed. */
	private class MyResultConverter implements Callback<ButtonType,Boolean> {
		@Override
		public Boolean call(ButtonType button) {
			// False after cancel or an IOException, even though the dialog closes normally in both
			// cases.
			return !cancelRequested.get() && copyError == null;
		}
	}

	private String formatFileCount(int fileNumber) {
		return String.format(Res.get("dialog.file.copy.progress.label1"), Integer.toString(fileNumber), Integer.toString(srcList.size()));
	}
	
	private void startCopy() {

		// Mismatched lists only log an error: no copy starts and canClose stays false, so the
		// dialog can never close itself.
		if (srcList.size() != destList.size()) {
			log.error("The number of source files must equal the number of destination files.");
			return;
		}

		CopyTask copyTask = new CopyTask();
		copyTask.setOnSucceeded(wse -> {
			try {
				// A null result from a failed copy makes get unboxing fail, which routes to the
				// backout path.
				onCopySucceeded(copyTask.get());
			} catch (Exception ex) {
				// a failed copy yields no result; treat it as not finished normally
				onCopySucceeded(false);
			}
		});
		TaskUtil.start(copyTask);
	}
	
	private void onCopySucceeded(boolean finishedNormally) {
		if (finishedNormally) {
			canClose = true;
			close();
		} else {
			// Cancellation takes priority in the message; copyError is only shown when not
			// cancelled.
			String msg = cancelRequested.get() ?
						 Res.get("dialog.file.copy.progress.cancelling") :
						 String.format(Res.get("dialog.file.copy.progress.backout"), copyError);
			DeleteTask deleteTask = new DeleteTask();
			deleteTask.setOnRunning(wse -> showMask(msg));
			deleteTask.setOnSucceeded(wse -> {
				hideMask();
				canClose = true;
				close();
			});
			TaskUtil.start(deleteTask);
		}
	}
	
	private class CopyTask extends CommonTask<Boolean> {
		
		LongProperty bytesProperty = new SimpleLongProperty();
		long currentFileSize;
		
		CopyTask() {
			super("CopyTask", "copy");
			
			// Update the current file's progress bar at most every half second
			bytesProperty.addListener(new ChangeListener<Number>(){
				
				long lastChange = 0;

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					// Throttles updates to one per 500 ms, so a file finishing within that window
					// may show partial progress until the next file resets it.
					if ((System.currentTimeMillis() - lastChange) < 500) return;
					lastChange = System.currentTimeMillis();
					// Division by a zero-length file yields NaN or infinity for the bar.
					double progress = newValue.doubleValue()/currentFileSize;
					Platform.runLater(() -> barFile.setProgress(progress));
				}});
		}

		@Override
		protected Boolean call() throws Exception {
			
			// Copy the files until all are done or the copy is cancelled
			for (int i = 0; i < srcList.size() && !cancelRequested.get(); i++) {
				// Directories are skipped but still count in the file index, so the file count can jump.
				if (!srcList.get(i).isDirectory()) {
					int index = i;
					Platform.runLater(() -> {
						lblFileCount.setText(formatFileCount(index+1));
						// Overall progress counts files started, not bytes: with 4 files the third
						// shows 2/4 = 0.5.
						barOverall.setProgress((double)index/srcList.size());
						barFile.setProgress(0.0);
						lblFileName.setText(srcList.get(index).getName());
					});
					bytesProperty.setValue(0);
					currentFileSize = srcList.get(i).length();
					try {
						// Two lists are kept: the list of destination files that successfully copied AND the list of
						// destination files that were pre-existing and are over-written. The latter cannot be
						// backed out.
						if (destList.get(i).exists())
							existList.add(destList.get(i));
						FileUtil.copyFile(bytesProperty, srcList.get(i), destList.get(i));
						// Added only after a full copy, so a file that failed midway is not in
						// procList and is not deleted.
						procList.add(destList.get(i));
					} catch (IOException ex) {
						// Record the error; the copied files are backed out afterwards.
						copyError = ex.getMessage();
						log.error(ex.getMessage(), ex);
						// Returning null rather than false marks failure distinctly; copyError
						// drives the result and the message.
						return null;
					}
				}
			}
			
			// Through runLater like the other progress updates, so it lands after them.
			Platform.runLater(() -> {
				barOverall.setProgress(1.0);
				barFile.setProgress(1.0);
			});
			return !cancelRequested.get();
		}
	}
	
	/** Delete the copied files that were copied successfully but didn't over-write existing files. */
	private class DeleteTask extends CommonTask<Void> {

		public DeleteTask() {
			super("DeleteTask", "delete");
		}

		@Override
		protected Void call() throws Exception {
			// Only files this dialog created are deleted; overwritten files keep their new
			// contents.
			for (File f : procList) {
				if (!existList.contains(f))
					f.delete();
			}
			return null;
		}
		
	}
	
	/** Mask the dialog while the copy backout task runs. */
	private void showMask(String msg) {
		ProgressIndicator indicator = new ProgressIndicator();
		maskPane = new BorderPane(indicator);
		// Full opacity with the background colour hides the progress grid underneath while the
		// backout runs.
		maskPane.setOpacity(1.0);
		maskPane.setStyle("-fx-background-color: -fx-background");
		HBox top = new HBox();
		top.setPadding(new Insets(10.0));
		top.setAlignment(Pos.CENTER);
		top.getChildren().add(Forms.createLabel(msg));
		maskPane.setTop(top);
		stackPane.getChildren().add(maskPane);
	}
	
	private void hideMask() {
		stackPane.getChildren().remove(maskPane);
	}

}
