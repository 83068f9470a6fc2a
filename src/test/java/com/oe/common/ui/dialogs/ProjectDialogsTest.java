/*
 * Exercises the project dialogs as a logged-in user whose local projects are the subfolders of a
 * per-user home folder, comparing what each dialog lists with what a fresh
 * ProjectCollaborationPane lists. Setup logs in against the test backend, then resolves the home
 * of user 101 after useSettingsHome has run. Dialogs that block in showAndWait are started with
 * startOnFx, then found with awaitDialog and filled in with runFx. waitUntil polls for folders on
 * disk or for a dialog to close.
 */
package com.oe.common.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.Const;
import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.bundles.Res;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.IO;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.services.IAppControlService;
import com.oe.common.ui.projects.ProjectCollaborationPane;
import com.oe.common.ui.projects.ProjectCollaborationPaneTest;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.ServiceUtil;
import com.oe.example.ExampleAppControlService;
import com.oe.example.ExampleDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dialogs that pick or create the local projects ProjectCollaborationPane shows: the file open
 * dialog (the pane in select-file mode), new project, new document and save-as.
 */
public class ProjectDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Local projects folder of user 101; every project the tests create or expect is a subfolder
	 * of it.
	 */
	private Path home;

	@Before
	public void setUp() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		TestEnvironment.login("alice@example.com", "alice-pass-1");
		ProjectCollaborationPaneTest.useSettingsHome();
		home = ProjectPresenter.inst().getUserHomePath("101");
	}

	/** The current user's projects as the collaboration pane lists them. */
	private static List<String> paneProjects() throws Exception {
		// Only PROJECT entries are kept, sorted by file name so the list can be compared with
		// equals whatever the tree order.
		return FxTestSupport.onFx(() -> new ProjectCollaborationPane(false).getLocalTree().getRoot().getChildren().stream()
			.map(TreeItem::getValue).filter(e -> e.getEntryType() == ProjectEntry.EntryType.PROJECT)
			.map(ProjectEntry::getFilename).sorted().collect(Collectors.toList()));
	}

	/** Answers the open text input dialog with the text. */
	private static void input(String text) throws Exception {
		// Waits for the dialog first, then sets the text and fires OK in one FX call so nothing
		// runs between them.
		DialogPane dialog = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.runFx(() -> {
			((TextField) dialog.lookup(".text-field")).setText(text);
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
		});
	}

	@Test
	public void fileOpenDialogOpensThePickedLocalDocument() throws Exception {
		ExampleDocument doc = new ExampleDocument();
		doc.setText("picked");
		File file = home.resolve("Picks/doc.exdoc").toFile();
		file.getParentFile().mkdirs();
		// The document is written inside a folder named Picks under home, so the pane shows Picks
		// as a project with doc.exdoc below it.
		IO.write(doc, file.getPath());
		ExampleAppControlService app = (ExampleAppControlService) ServiceUtil.get(IAppControlService.class);
		// A stage whose workspace manager caches the home screen is given to the app service
		// before requestFileOpen runs.
		FxTestSupport.runFx(() -> {
			Stage stage = new Stage();
			WorkspaceManager<String> wsm = new WorkspaceManager<>(stage);
			wsm.cache(Const.SCREEN_HOME, new StackPane());
			stage.setScene(new Scene(wsm, 400, 300));
			app.setStage(stage);
			app.setWorkspaceManager(wsm);
			stage.show();
		});

		FxTestSupport.startOnFx(app::requestFileOpen);
		DialogPane dialog = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.runFx(() -> {
			// The open dialog shows only the local tree, with no server tree.
			assertNull(dialog.lookup("#serverTree"));
			assertTrue(dialog.lookupButton(ButtonType.OK).isDisabled());
			@SuppressWarnings("unchecked")
			TreeView<ProjectEntry> tree = (TreeView<ProjectEntry>) dialog.lookup("#localTree");
			TreeItem<ProjectEntry> project = tree.getRoot().getChildren().stream()
				.filter(i -> i.getValue().getFilename().equals("Picks")).findFirst().get();
			tree.getSelectionModel().select(project);
			// A project alone does not enable OK; the document below it is selected before OK is
			// fired.
			assertTrue(dialog.lookupButton(ButtonType.OK).isDisabled());
			tree.getSelectionModel().select(project.getChildren().get(0));
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
		});
		// The active document id carries the absolute path of the opened file.
		FxTestSupport.waitUntil(() -> app.getActiveDocumentId().get().getValue().equals(file.getAbsolutePath()), 10_000);
		assertEquals("picked", ((ExampleDocument) DocumentManager.inst().get(app.getActiveDocumentId().get()).get()).getText());
		// Removed so the document does not stay registered in the DocumentManager for later tests.
		DocumentManager.inst().remove(app.getActiveDocumentId().get());

		// CLOSE gives no file
		FileOpenDialog closed = FxTestSupport.onFx(FileOpenDialog::new);
		List<Optional<File>> result = new ArrayList<>();
		// showAndWait blocks, so it runs via startOnFx and its Optional is stored in a list that
		// is read once it is non-empty.
		FxTestSupport.startOnFx(() -> result.add(closed.showAndWait()));
		FxTestSupport.answerDialog(ButtonType.CLOSE);
		FxTestSupport.waitUntil(() -> !result.isEmpty(), 10_000);
		assertEquals(Optional.empty(), result.get(0));
	}

	@Test
	public void projectDialogsListAndCreateThePaneProjects() throws Exception {
		Files.createDirectories(home.resolve("Kappa"));
		IAppControlService app = ServiceUtil.get(IAppControlService.class);
		FxTestSupport.startOnFx(app::requestNewProject);
		DialogPane dialog = FxTestSupport.awaitDialog(10_000);
		// The samples project name is refused: OK stays disabled while it is entered.
		FxTestSupport.runFx(() -> ((TextField) dialog.lookup(".text-field")).setText(Const.SAMPLES_PROJECT_NAME));
		assertTrue(dialog.lookupButton(ButtonType.OK).isDisabled());
		input("Lambda");
		FxTestSupport.waitUntil(() -> Files.isDirectory(home.resolve("Lambda")), 10_000);
		// Besides Kappa and Lambda made here, the pane lists Drafts, in sorted order.
		assertEquals(List.of("Drafts", "Kappa", "Lambda"), paneProjects());

		// The document dialog and the save-as dialog each offer their own new-project button,
		// found by its resource key.
		DocumentCreateDialog create = createProjectIn(FxTestSupport.onFx(DocumentCreateDialog::new),
			"dialog.create.document.button.new.project", "Mu");
		assertEquals("Mu", create.getProjectName());
		DocumentSaveAsDialog saveAs = createProjectIn(FxTestSupport.onFx(() -> new DocumentSaveAsDialog(
			Optional.of(new ClientDocumentId(home.resolve("Kappa/old.exdoc").toString())))), "dialog.saveas.button.new.project", "Nu");
		// Save-as puts the typed name doc into the new project Nu, giving home/Nu/doc.exdoc.
		assertEquals(home.resolve("Nu/doc.exdoc").toFile().getAbsolutePath(), saveAs.getDestId().getValue());
	}

	/**
	 * Shows the dialog, checks its project list against the pane's, creates the project with its
	 * new-project button and accepts it with a document name.
	 */
	@SuppressWarnings("unchecked")
	private <D extends Dialog<?>> D createProjectIn(D dialog, String buttonKey, String project) throws Exception {
		FxTestSupport.startOnFx(dialog::showAndWait);
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		ComboBox<String> combo = (ComboBox<String>) pane.lookup(".combo-box");
		// The combo box must list exactly the pane's projects; both sides are sorted before
		// comparing.
		assertEquals(paneProjects(), FxTestSupport.onFx(() -> combo.getItems().stream().sorted().collect(Collectors.toList())));
		// The button is fired through startOnFx since it opens a text input dialog, which input
		// then answers.
		FxTestSupport.startOnFx(() -> pane.lookupAll(".button").stream().map(Button.class::cast)
			.filter(b -> Res.get(buttonKey).equals(b.getText())).findFirst().get().fire());
		input(project);
		// The project folder must exist on disk before the document name is typed and OK pressed.
		FxTestSupport.waitUntil(() -> Files.isDirectory(home.resolve(project)), 10_000);
		FxTestSupport.runFx(() -> {
			((TextField) pane.lookup(".text-field")).setText("doc");
			((Button) pane.lookupButton(ButtonType.OK)).fire();
		});
		// Waits for the dialog to close, then checks that the pane now lists the new project.
		FxTestSupport.waitUntil(() -> !dialog.isShowing(), 10_000);
		assertTrue(paneProjects().contains(project));
		return dialog;
	}
}
