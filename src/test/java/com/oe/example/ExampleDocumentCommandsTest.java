/*
 * Drives the app control service's document commands against real files in a temporary folder:
 * new, save, save as, close, the recent-files list and reopening. showApp wires a minimal stage
 * and workspace into the service. Commands that open a modal dialog are launched with startOnFx so
 * the test thread can answer the dialog, and the others run with runFx. The licence state decides
 * whether anything is written, so each test sets it, and tearDown resets it to INVALID, removes
 * every managed document and hides the stage.
 */
package com.oe.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oe.common.Const;
import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.bundles.Res;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.IO;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IAppControlService;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The document commands of DefaultAppControlService on the example's document.
 */
public class ExampleDocumentCommandsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private IAppControlService app;
	private Stage stage;

	@After
	public void tearDown() throws Exception {
		ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.INVALID);
		DocumentManager.inst().list().forEach(doc -> DocumentManager.inst().remove(doc.getClientDocumentId()));
		if (stage != null) {
			FxTestSupport.runFx(stage::hide);
		}
	}

	/** Fills the project and file name of the new-document or save-as dialog and presses OK. */
	@SuppressWarnings("unchecked")
	private static void answerNameDialog(String project, String name) throws Exception {
		// Waits with a limit of 10_000 for the dialog, then fills it on the FX thread. lookup
		// returns only the first combo box and the first text field in the pane, so the dialog
		// must have one project chooser and one name field.
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.runFx(() -> {
			((ComboBox<String>) pane.lookup(".combo-box")).getSelectionModel().select(project);
			((TextField) pane.lookup(".text-field")).setText(name);
			((Button) pane.lookupButton(ButtonType.OK)).fire();
		});
	}

	private ExampleDocument active() throws Exception {
		// Resolves the active id to its document on the FX thread; the cast requires the active
		// document to be an ExampleDocument.
		return FxTestSupport.onFx(() -> (ExampleDocument) DocumentManager.inst().get(app.getActiveDocumentId().get()).get());
	}

	private String activePath() throws Exception {
		return FxTestSupport.onFx(() -> app.getActiveDocumentId().get().getValue());
	}

	/** Registers the example's services and shows the app control's stage with the home screen. */
	private WorkspaceManager<String> showApp() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), 0);
		app = ServiceUtil.get(IAppControlService.class);
		// The cast requires the registered service to be the example's. The stage, the workspace
		// manager and the focus listener are all set on the FX thread before the stage is shown.
		ExampleAppControlService control = (ExampleAppControlService) app;
		return FxTestSupport.onFx(() -> {
			stage = new Stage();
			WorkspaceManager<String> wsm = new WorkspaceManager<>(stage);
			wsm.cache(Const.SCREEN_HOME, new StackPane());
			stage.setScene(new Scene(wsm, 400, 300));
			control.setStage(stage);
			control.setWorkspaceManager(wsm);
			control.initFocusOwnerListener();
			stage.show();
			return wsm;
		});
	}

	@Test
	public void newSaveSaveAsCloseOpenAndRecentList() throws Exception {
		showApp();
		ProjectManager.inst().create("proj");
		File first = ProjectManager.inst().calcFile("proj", "first");
		File second = ProjectManager.inst().calcFile("proj", "second");

		// without a valid licence nothing is written
		ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.INVALID);
		// startOnFx does not wait, because requestNewDocument blocks in its name dialog, which the
		// test thread answers next. The refusal then shows a second dialog whose text must hold
		// the cannot-create message.
		FxTestSupport.startOnFx(app::requestNewDocument);
		answerNameDialog("proj", "first");
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("appcontrol.cannot.create.new.document")));
		assertEquals(Const.DOC_ID_HOME, FxTestSupport.onFx(() -> app.getActiveDocumentId().get()));

		ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.VALID);
		FxTestSupport.startOnFx(app::requestNewDocument);
		answerNameDialog("proj", "first");
		// Creation completes asynchronously, so the test polls for the file and for the active id
		// before it reads the document.
		FxTestSupport.waitUntil(() -> first.exists(), 10_000);
		FxTestSupport.waitUntil(() -> app.getActiveDocumentId().get().getValue().equals(first.getAbsolutePath()), 10_000);
		assertEquals("first", active().getName());

		active().setText("hello");
		assertTrue(DocumentManager.inst().isDirty(app.getActiveDocumentId().get()));
		FxTestSupport.runFx(app::save);
		assertEquals("hello", IO.read(ExampleDocument.class, first).getText());

		FxTestSupport.startOnFx(app::requestSaveAs);
		// Save As moves the active document to the second file under its new name. The first file
		// keeps "hello" from the earlier save.
		answerNameDialog("proj", "second");
		FxTestSupport.waitUntil(second::exists, 10_000);
		assertEquals(second.getAbsolutePath(), activePath());
		assertEquals("second", active().getName());
		assertEquals("hello", IO.read(ExampleDocument.class, second).getText());

		// Closing second shows first, which stayed open below it. Closing first leaves no document
		// and goes home.
		FxTestSupport.runFx(app::closeCurrentFile);
		assertEquals(first.getAbsolutePath(), activePath());
		FxTestSupport.runFx(app::closeCurrentFile);
		assertEquals(Const.DOC_ID_HOME, FxTestSupport.onFx(() -> app.getActiveDocumentId().get()));
		assertTrue(DocumentManager.inst().list().isEmpty());

		List<String> recent = app.lastFilesOpened(true).map(e -> e.getKey()).collect(Collectors.toList());
		// Most recent first: second was the last file shown, so it heads the list, and
		// openLastFileOpened reopens it.
		assertEquals(List.of(second.getAbsolutePath(), first.getAbsolutePath()), recent);
		assertTrue(app.isLastFileOpened());
		FxTestSupport.runFx(app::openLastFileOpened);
		// This compares with getPath, and earlier with getAbsolutePath, so both hold only because
		// calcFile gives absolute files.
		assertEquals(second.getPath(), activePath());
		FxTestSupport.runFx(() -> app.openFile(first.getPath()));
		assertEquals("hello", active().getText());
	}

	@Test
	public void closeShowsTheOpenDocumentBelowOrHomeWithItsTitle() throws Exception {
		WorkspaceManager<String> wsm = showApp();
		// a close writes the document, which needs a valid licence
		ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.VALID);
		File folder = tmp.newFolder("closing");
		File summary = new File(folder, "Summary.exdoc");
		File notes = new File(folder, "Notes.exdoc");
		for (File file : List.of(summary, notes)) {
			ExampleDocument doc = new ExampleDocument();
			doc.setName(file.getName().replace(".exdoc", ""));
			IO.write(doc, file.getPath());
		}
		FxTestSupport.runFx(() -> {
			app.openFile(summary.getPath());
			app.openFile(notes.getPath());
			// Opening Summary again puts its id on top a second time. Closing it shows Notes, and
			// the window title is then built from Notes.
			app.openFile(summary.getPath());
			app.closeCurrentFile();
		});
		assertEquals(notes.getPath(), activePath());
		assertEquals(String.format(Res.get("appcontrol.title"), "Notes"), stage.getTitle());

		// the second Close passes the Summary id left below Notes, whose document is closed
		FxTestSupport.runFx(app::closeCurrentFile);
		assertEquals(Const.DOC_ID_HOME, FxTestSupport.onFx(() -> app.getActiveDocumentId().get()));
		assertEquals(Const.SCREEN_HOME, wsm.peekKey());
		assertEquals(Res.get("appcontrol.title.plain"), stage.getTitle());
	}

	@Test
	public void closeOfAScreenShownWithoutADocumentGoesHome() throws Exception {
		WorkspaceManager<String> wsm = showApp();
		ClientDocumentId screen = new ClientDocumentId("example-screen");
		FxTestSupport.runFx(() -> {
			wsm.cache(screen.getValue(), new StackPane());
			app.show(screen);
		});
		// closeCurrentFile blocks in its dialog, so it runs as a FutureTask. The test answers the
		// dialog, then get waits up to 10 seconds for the close to finish and rethrows any failure
		// from it.
		FutureTask<Void> close = new FutureTask<>(app::closeCurrentFile, null);
		FxTestSupport.startOnFx(close);
		// a screen has no document to write: the close says so, then goes on
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("appcontrol.cannot.close.current")));
		close.get(10, TimeUnit.SECONDS);
		assertEquals(Const.DOC_ID_HOME, FxTestSupport.onFx(() -> app.getActiveDocumentId().get()));
		assertEquals(Const.SCREEN_HOME, wsm.peekKey());
	}

	@Test
	public void closeKeepsADocumentWhoseChangesCannotBeWritten() throws Exception {
		showApp();
		File file = new File(tmp.newFolder("unsaved"), "Draft.exdoc");
		IO.write(new ExampleDocument(), file.getPath());
		// without a valid licence nothing is written
		ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.INVALID);
		// The open succeeds with the licence INVALID. The close then cannot write "unsaved", so it
		// must leave the document active with its text.
		FxTestSupport.runFx(() -> app.openFile(file.getPath()));
		active().setText("unsaved");
		FxTestSupport.startOnFx(app::closeCurrentFile);
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("appcontrol.cannot.close.current")));
		assertEquals(file.getPath(), activePath());
		assertEquals("unsaved", active().getText());

		// with no changes to lose, the document closes all the same
		active().setText("");
		FxTestSupport.startOnFx(app::closeCurrentFile);
		// The dialog is answered but its text is not checked; the assertion is only that the close
		// ends at home.
		FxTestSupport.answerDialog(ButtonType.OK);
		assertEquals(Const.DOC_ID_HOME, FxTestSupport.onFx(() -> app.getActiveDocumentId().get()));
	}
}
