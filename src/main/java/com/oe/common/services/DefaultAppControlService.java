package com.oe.common.services;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.Concerns;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.IClipboardable;
import com.oe.common.framework.InternalClipboard;
import com.oe.common.framework.InternalSelection;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.project.ProjectManager;
import com.oe.common.reports.GenerateReportTask;
import com.oe.common.reports.IReportService;
import com.oe.common.reports.PrintPdfTask;
import com.oe.common.reports.ReportType;
import com.oe.common.ui.ClientDocumentController;
import com.oe.common.ui.dialogs.AboutDialog;
import com.oe.common.ui.dialogs.DocumentCreateDialog;
import com.oe.common.ui.dialogs.DocumentSaveAsDialog;
import com.oe.common.ui.dialogs.FileOpenDialog;
import com.oe.common.ui.dialogs.ProjectCreateDialog;
import com.oe.common.ui.projects.ProjectCollaborationPane;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class implements shared application functions. 
 */
public abstract class DefaultAppControlService implements IAppControlService {
	private static final Logger log = LoggerFactory.getLogger(DefaultAppControlService.class);

	/** JavaFx Application */
	private Application app;
	
	/** Top level application stage */
	private Stage stage;
	
	/** The document manager which maintains list of opened documents. */
	protected final DocumentManager docMgr;

	/** The workspace manager that tabs and untabs screens. */
	protected WorkspaceManager<String> wsm;
	
	protected final HashMap<ClientDocumentId, ClientDocumentController> mapIdToController;
	protected final Stack<ClientDocumentId> idStack;
	
	/** The application properties service. */
	private final IPropertyService prop;
	
	/** The currently shown document, if any. */
	protected ObjectProperty<Optional<IClientDocument>> currentDocument = 
		new SimpleObjectProperty<>(Optional.empty());	
	
	/** A map of recently opened file names to the times they were opened. */
	private Map<String, LocalDateTime> recentFiles = new HashMap<>();
	
	/** Title of the last document opened. */
	private StringProperty lastOpenedDocumentTitle = new SimpleStringProperty("");

	
	public DefaultAppControlService(Application app) {
		this.app = app;
		
		// This overridable method runs inside the constructor, so a subclass override runs before
		// the subclass's own fields are initialized.
		docMgr = getDocumentManagerInstance();
		mapIdToController = new HashMap<ClientDocumentId, ClientDocumentController>();
		prop = ServiceUtil.get(IPropertyService.class);
		idStack = new Stack<>();
		// The home id sits at the bottom of the stack, and closeCurrentFile and getNextId stop at
		// it, so neither ever pops it.
		idStack.push(Const.DOC_ID_HOME);
		
		loadRecentList();
		// The title listener is registered here, but refreshAppTitle uses the stage, so setStage
		// must be called before the first document change.
		addCurrentDocumentListener(new CurrentDocumentChangeListener());	
		
		// This restores the "project/file" title from the previous session without opening the
		// file.
		String lastFileName = prop.get("last.client.document.opened");
		if (lastFileName != null && !lastFileName.isEmpty()) {
			updateLastOpenedDocumentTitle(lastFileName);
		}
	}
	
	
	protected DocumentManager getDocumentManagerInstance() {
		return DocumentManager.inst();
	}
	
	
	@Override
	public StringProperty lastOpenedDocumentTitleProperty() {
		return lastOpenedDocumentTitle;
	}
	

	@Override
	public Optional<ClientDocumentId> getActiveDocumentId() {
		return (idStack.isEmpty()) ? Optional.empty() : Optional.of(idStack.peek());
	}
	

	public void setWorkspaceManager(WorkspaceManager<String> workspaceManager) {
		wsm = workspaceManager;
	}

	
	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
	
	/**
	 * Initialize the focus listener in the stage scene.
	 */
	public void initFocusOwnerListener() {		
		// The stage and its scene must already be set, because both are dereferenced here.
		stage.getScene().focusOwnerProperty().addListener(new FocusOwnerListener());
	}

	
	@Override
	public void shutdown() {
		// The finally block always stops the app, even when saving, writing the properties or
		// report cleanup throws. That exception still propagates after the app is stopped.
		try {
			log.info("shutdown() called.");
			saveAll();
			prop.save();
			
			// close reporting and other transient doc resources
			IReportService reportService = ServiceUtil.get(IReportService.class);			
			reportService.cleanup();
		}
		finally {
			TaskUtil.stopApp();
		}
	}
	
	
	@Override
	public void requestExit() {
		log.info("requestExit() called.");
		
		// Exit asks for confirmation only when this property is true; otherwise shutdown starts at
		// once.
		if (!prop.isTrue("appcontrol.confirm.exit")) {
			shutdown();
		}
		else {			
			String title = Res.get("message.title.confirm");
			String msg = Res.get("appcontrol.confirm.exit");
			if (Message.confirm(title, msg)) {
				shutdown();
			}
		}
	}
	
	
	@Override
	public Concerns validateAll() {
		return new Concerns();
	}

	
	@Override
	public void requestFileOpen() {
        FileOpenDialog dialog = new FileOpenDialog();
        Optional<File> file = dialog.showAndWait();
        if (!file.isPresent()) {
			return;
		}
		if (file.get() instanceof File) {
			openFile(file.get());
		}		
	}
	
	
	@Override
	public void openLastFileOpened() {
		String filename = prop.get("last.client.document.opened"); 
		if (filename == null || filename.equals("")) {
			Message.error("appcontrol.no.last.file");
			return;
		}	
		File file = new File(filename);
		openFile(file);
	}	
	
	
	@Override
	public boolean isLastFileOpened() {
		String filename = prop.get("last.client.document.opened");
		if (filename == null || filename.equals("")) {
			return false;
		}
		File file = new File(filename);
		return file.exists();
	}
	
	
	@Override
	public Stream<Map.Entry<String, LocalDateTime>> lastFilesOpened(boolean latestFirst) {
		if (latestFirst) {
			// Negating the comparison sorts newest first; the else branch sorts oldest first.
			return recentFiles.entrySet().stream().sorted((d1, d2) -> -d1.getValue().compareTo(d2.getValue()));
		}
		else {
			return recentFiles.entrySet().stream().sorted((d1, d2) -> d1.getValue().compareTo(d2.getValue()));
		}	
	}
	
	
	@Override
	public void openFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			openFile(file);
		}
	}
	
	
	private void addFileToRecentList(String filename) {		
		// Reopening a file already in the map only refreshes its time, so the list holds no
		// duplicates.
		recentFiles.put(filename, LocalDateTime.now());
		// Remove oldest entry
		if (recentFiles.size()	> Const.LAST_OPENED_FILES_LIST_SIZE) {
			// The list is sorted oldest first, so the first entry is the one evicted. Only one
			// entry is removed per add, which is enough because each add raises the size by at
			// most one.
			Stream<Map.Entry<String, LocalDateTime>> sorted = lastFilesOpened(false);
			Optional<Map.Entry<String, LocalDateTime>> oldest = sorted.findFirst();
			// Remove oldest
			oldest.ifPresent(entry -> {
				recentFiles.remove(entry.getKey());
			});
		}		
		saveRecentList();		
	}
	
	
	private void saveRecentList() {
		// The one-element array gives the lambda a counter it can change. Keys are numbered from 0
		// in map iteration order, not in time order.
		int[] i = new int[] { 0 };	
		recentFiles.entrySet().stream().forEach(entry -> {
			// Each entry is stored as "path%timestamp". A path that itself contains '%' splits
			// into more than two parts on load and is skipped.
			prop.put("last.client.document.opened.list" + (i[0]++), 
				(entry.getKey() + "%" + entry.getValue().format(DateTimeFormatter.ISO_DATE_TIME)));
		});
		prop.save();
	}
	
	
	private void loadRecentList() {
		// Only indices 0 up to the size limit minus one are read. Missing keys are skipped, and
		// values that fail to parse are dropped silently.
		for(int i=0; i<Const.LAST_OPENED_FILES_LIST_SIZE; i++) {
			String s = prop.get("last.client.document.opened.list" + i);
			if (s == null) {
				continue;
			}
			String[] split = s.split("%");
			if (split.length == 2) {
				try {
					recentFiles.put(split[0], LocalDateTime.parse(split[1], DateTimeFormatter.ISO_LOCAL_DATE_TIME));
				} catch(Exception e) {
					// ignore
				}
			}
		}
	}
	
	
	@Override
	public void closeCurrentFile() {
		// There is nothing to close when the home screen is showing.
		if (idStack.isEmpty() || idStack.peek().equals(Const.DOC_ID_HOME))
			return;

		// The id is popped before the next id is chosen, so getNextId looks at the entry beneath
		// it.
		ClientDocumentId id = idStack.pop();
		try {
			docMgr.close(id);
		} catch (Exception ex) {
			Message.internalError("appcontrol.cannot.close.current");
			// A document whose changes could not be written stays open.
			if (docMgr.get(id).isPresent()) {
				idStack.push(id);
				return;
			}
		}

		// The next screen is shown before the closed one is freed from the workspace.
		ClientDocumentId nextId = getNextId();
		wsm.show(nextId.getValue());
		currentDocument.set(docMgr.get(nextId));
		wsm.free(id.getValue());
		ClientDocumentController controller = mapIdToController.get(id);
		// The destroy hook runs while the controller is still in the map. An id pushed by show()
		// has no controller.
		if (controller != null)
			controller.onBeforeDestroy();
		mapIdToController.remove(id);
		// The internal clipboard is emptied on every close.
		InternalClipboard.inst().clear();
		Runtime.getRuntime().gc();
		log.info("Closed " + id.getValue());
	}
	
	
	/**
	 * Closes all open client documents after the user confirms.
	 * 
	 * @param logoutOnly whether the confirmation is asked for a logout rather than an exit
	 * @throws Exception if closing fails
	 */
	@Override
	public void closeAll(boolean logoutOnly) throws Exception {
		List<IClientDocument> docs = docMgr.list();
		if (docs.size() == 0) {
			return;
		}
		// For example, a logout with two open documents uses the key "appcontrol.logout.opendocs".
		String key = "appcontrol." + (logoutOnly ? "logout." : "exit.") + (docMgr.list().size() > 1 ? "opendocs" : "opendoc");
		// The file names, one per line, are put into the localized message. Documents are closed
		// only if the user confirms.
		if (Message.confirm(Res.get("message.title.confirm"), "", String.format(Res.get(key), docs.stream()
			.map(doc -> Paths.get(doc.getClientDocumentId().getValue()).getFileName().toString())
			.collect(Collectors.joining("\n"))))) {
			docMgr.closeAll();
		}
	}

	
	@Override
	public void show(ClientDocumentId id) {
		// The id is pushed even if it is already on the stack, so the same id can appear more than
		// once.
		idStack.push(id);
		wsm.show(id.getValue());
		// An id with no loaded document sets an empty value, and the title falls back to the plain
		// one.
		currentDocument.set(docMgr.get(id));
		log.info("Showed " + id.getValue());
	}

	
	@Override
	public void requestNewDocument() {		
		DocumentCreateDialog d = new DocumentCreateDialog();
        Optional<ButtonType> result = d.showAndWait();
        if (!result.isPresent() || result.get() == ButtonType.CANCEL) {			
			return;
		}
        
        // The target file is derived from the project name and the file name chosen in the dialog.
        File file = ProjectManager.inst().calcFile(d.getProjectName(), d.getFileName());
        
        try {
			// If creation fails, the method returns without trying to open anything.
			docMgr.createNew(file, createClientDocument());
			log.info("Created " + file.getAbsolutePath());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			Message.internalError("appcontrol.cannot.create.new.document");
			return;
		}
        openFile(file);
	}

	
	@Override
	public void createNewFromTemplate() {
		Message.info("Info", "Feature not available, yet.");	
	}
	
	
	@Override
	public void requestNewProject() {
		ProjectCreateDialog d = new ProjectCreateDialog();
        Optional<String> result = d.showAndWait();
        String projectName = "";
        
        // A cancelled dialog or an empty name creates nothing.
        if (!result.isPresent() || result.get().isEmpty()) {			
			return;
		}        
        projectName = result.get();
        try {
			ProjectManager.inst().create(projectName);
		} catch (IOException iox) {
			log.error(iox.getMessage());
			Message.error(iox.getMessage());
		}
	}
	
	
	@Override
	public void addCurrentDocumentListener(ChangeListener listener) {
		currentDocument.addListener(listener);
	}
	
	
	@Override
	public void removeCurrentDocumentListener(ChangeListener listener) {
		currentDocument.removeListener(listener);
	}

	
	/**
	 * Saves all documents and then shows the project collaboration dialog,
	 * optionally with the given project selected.
	 */
	@Override
	public void openProjectManager(String selectProject) {
		// The project dialog opens only when every document and every extra has saved without
		// error.
		if (!saveAll()) {
			return;
		}
		
		Dialog dialog = new Dialog();		
		dialog.getDialogPane().getStylesheets().add("style.css");
		ProjectCollaborationPane content = new ProjectCollaborationPane(false);
		dialog.getDialogPane().setContent(content);		
		dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
		dialog.setResizable(true);
        if (selectProject != null) {
        	content.selectProject(selectProject);
        }
		dialog.showAndWait();
	}
	
	
	@Override
	public void showScreen(String key) {
		wsm.show(key);
	}
	
	
	@Override
	public void save() {
		// With no current document, the attempt is only logged.
		if (!currentDocument.get().isPresent()) {
			log.error("Attempted to save when there is no current document.");
			return;
		}
	
		// show errors if consistency issue
		Concerns concerns = new Concerns();
		currentDocument.get().get().verify(concerns);
		if (concerns.notEmpty()) {			
			String msg = formatConcerns(currentDocument.get().get(), concerns);
			log.error(msg);
			
			// for debugging
			IPropertyService prop = ServiceUtil.get(IPropertyService.class);
			if (prop.isTrue("debug.show.extra.popups")) {				
				String title = Res.get("message.title.internal.error");
				Message.error(title, msg);
			}
		} 
		
		// save
		try {
			docMgr.write(currentDocument.get().get().getClientDocumentId());
			log.info("Saved " + currentDocument.get().get().getClientDocumentId().getValue());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String title = Res.get("message.title.internal.error");
			String msg = String.format(Res.get("appcontrol.save.failed.because"), e.getMessage());
			Message.error(title, msg);
		}
	}		
	

	/**
	 * Returns false only if a write or saveExtras adds a concern. Verification problems alone
	 * still return true.
	 */
	@Override
	public boolean saveAll() {
		StringBuilder bigMessage = new StringBuilder();
		List<IClientDocument> docs = docMgr.list();
		
		// collect consistency issues before saving
		for (IClientDocument d : docs) {
			Concerns verificationConcerns = new Concerns();
			d.verify(verificationConcerns);
			if (verificationConcerns.notEmpty()) {
				String msg = formatConcerns(d, verificationConcerns);
				log.error(msg);
				bigMessage.append(msg);
				bigMessage.append('\n');
			}
		}

		// display an error about these save problems
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		// All verification messages are combined into one popup, so the user does not get one
		// popup per document.
		if (prop.isTrue("debug.show.extra.popups") && bigMessage.length() > 0) {						
			String title = Res.get("message.title.internal.error");
			Message.error(title, bigMessage.toString());
		}
			
		Concerns concerns = new Concerns();
		for (IClientDocument data: docs) {
			try {
				docMgr.write(data.getClientDocumentId());
				log.info("Save All " + data.getClientDocumentId().getValue());
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				String msg = String.format(Res.get("appcontrol.cannot.save.because"), data.documentGetName(), ex.getMessage());
				concerns.add(msg);
			}
		}
		
		// save additional data, if any
		saveExtras(concerns);
		
		if (concerns.notEmpty()) {
			String title = Res.get("message.title.internal.error");
			String msg = concerns.format();
			Message.error(title, msg);
			return false;
		}
		else {
			return true;
		}
	}

	
	/**
	 * If project needs to store more data than just the client document(s), implement this.
	 * 
	 * @param concerns list of issues found during save
	 */
	@Override
	public void saveExtras(Concerns concerns) {
	}

	
	@Override
	public synchronized void requestSaveAs() {		
		DocumentSaveAsDialog d = new DocumentSaveAsDialog(getActiveDocumentId());
        Optional<ButtonType> result = d.showAndWait();
        // Only an explicit OK proceeds; closing the dialog counts as a cancel.
        if (! (result.isPresent() && result.get() == ButtonType.OK)) {
        	return;
        }

        try {
			docMgr.saveAs(getActiveDocumentId().get(), d.getDestId());
			openDocument(d.getDestId());
			
			docMgr.remove(getActiveDocumentId().get());				
			reload(getActiveDocumentId().get());
			idStack.pop();

			show(d.getDestId());
			
			// remove the old
			idStack.pop();
			
			log.info("Saved As: " + d.getDestId().getValue());
		} catch (Exception ex) {
			log.info(ex.getMessage());
			Message.error(Res.get("message.title.internal.error"), ex.getMessage());
		}
	}
	

	@Override
	public void showDocument(String docPath) {
		app.getHostServices().showDocument(docPath);	
	}

	
	/**
	 * Creates a message about consistency shortcomings during a save.
	 * 
	 * @param data document the concerns belong to
	 * @param concerns list of open concerns for the data to be formatted.
	 * @return string of formatted message
	 */
	private String formatConcerns(IClientDocument data, Concerns concerns) {
		// Returns null for no concerns. Callers in this class only call it when concerns are not
		// empty.
		if (concerns.isEmpty()) 
			return null;
		
		// display consistency issues
		File file = new File(data.getClientDocumentId().getValue());
		// For example, a document at "/p/proj/doc.x" is shown as "proj/doc.x".
		String filename = file.getParentFile().getName() + "/" + file.getName();
		String header = String.format(Res.get("appcontrol.save.failed.consistency"), filename);
		return concerns.format(header);
	}

	
	private void openFile(File file) {
        // get the data
        IClientDocument data;
        try {
            // Load failures are shown to the user and nothing else changes. Only IOException is
            // caught here.
            data = docMgr.load(file, getClientDocumentClass());
        }
        catch (IOException iox) {
            Message.error(Res.get("message.title.error"), iox.getMessage());
            return;
        }

        // make a wrapper
        ClientDocumentController controller = new ClientDocumentController(data, createClientDocumentEditor(data));
        controller.onAfterCreate();
        // The controller is registered before its id is pushed, so getNextId treats the id as
        // live.
        mapIdToController.put(data.getClientDocumentId(), controller);

        // change the view
        wsm.cache(controller.getWorkspaceKey(), controller.getTopNode());
        wsm.show(controller.getWorkspaceKey());
		// The absolute path is stored so the file can be reopened later from any working
		// directory.
		prop.put("last.client.document.opened", file.getAbsolutePath());
		updateLastOpenedDocumentTitle(file.getPath());
		addFileToRecentList(file.getAbsolutePath());
        
        // The id is pushed before the current document is set, so the title listener fires after
        // the stack already shows the new document.
        idStack.push(controller.getId());
        currentDocument.set(Optional.of(data));
		log.info("Opened " + currentDocument.get().get().getClientDocumentId().getValue());
	}


	private void updateLastOpenedDocumentTitle(String path) {
		// Separators are normalized for this system before the parent directory and document name
		// are extracted.
		path = FilenameUtils.separatorsToSystem(path);
		String projectName = FileUtil.extractParentDirectoryName(path);
		String fileName = FileUtil.extractDocumentName(path);
		lastOpenedDocumentTitle.set(projectName + "/" + fileName);		
	}
	
	
	private void openDocument(ClientDocumentId id) {
		File file = new File(id.getValue());
		openFile(file);
	}

	
	@Override
	public void reload(ClientDocumentId id) {
		// The document is removed and then loaded again through openFile, which pushes its id onto
		// the stack again.
		docMgr.remove(id);
		openDocument(id);
	}
	

	@Override
	public void showDocumentation() {
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("help.url", "https://www.vendor.example/"));
	}


	@Override
	public void showAbout() {
		new AboutDialog().showAndWait();
	}


	@Override
	public void showPrint() {	
		// get parameters for generator		
		IntegerProperty pageResults = new SimpleIntegerProperty(0);
		List<File> fileResults = new ArrayList<File>();
		List<ImageView> imageResults = new ArrayList<ImageView>();
		// At most 40 preview pages are generated unless the property sets another limit.
		int maxPages = prop.getOrDefault("max.report.preview.pages", 40);		
	
		GenerateReportTask task = new GenerateReportTask(pageResults, fileResults, imageResults, 
			ReportType.COMPREHENSIVE, getActiveDocumentId().get(), maxPages);
		task.setOnSucceeded(evt -> {
			// A false result means generation failed, and the task's error message is shown.
			if (task.getValue()) {
				print(fileResults.get(1));
			}
			else {
				String msg = String.format(Res.get("reporttab.generate.failed"), task.getErrorMessage());
				Message.error(Res.get("message.title.error"), msg);
			}
		});		
		TaskUtil.start(task);
	}			

	
	/**
	 * Prints the PDF file.
	 * 
	 * @param pdfFile PDF File to print
	 */
	private void print(File pdfFile) {
		PrintPdfTask task = new PrintPdfTask(pdfFile);	
		TaskUtil.start(task);
	}

	
	/**
	 * Gets the id of the current document. The function guarantees a documentId
	 * since the idStack always contains at least one document of DOC_HOME_ID.
	 * But the document keySet can be missing a document, as in the case of a show()
	 * request for which there is no corresponding document. For this reason the function
	 * is made slightly lenient and removes the improper documents from the stack automatically.
	 * 
	 * @return ClientDocumentId of the document that should be next in line to show().
	 */
	protected ClientDocumentId getNextId() {
		// Home is returned both when the stack is empty and when home is on top.
		if (idStack.isEmpty() || idStack.peek().equals(Const.DOC_ID_HOME))
			return Const.DOC_ID_HOME;

		ClientDocumentId id = idStack.peek();
		// Ids without a controller are discarded from the stack. The loop never pops the home id.
		while (!idStack.isEmpty() && !idStack.peek().equals(Const.DOC_ID_HOME) && !mapIdToController.keySet().contains(id)) {
			idStack.pop();
			id = idStack.isEmpty() ? Const.DOC_ID_HOME : idStack.peek();
		}
		return id;
	}
	

	/**
	 * Changes the title of the application to indicate the name of the opened document.
	 */
	protected void refreshAppTitle() {
		if (currentDocument.get().isPresent()) {	
			String title = String.format(Res.get("appcontrol.title"), currentDocument.get().get().documentGetName());	
			stage.setTitle(title);
		}
		else {
			stage.setTitle(Res.get("appcontrol.title.plain"));				
		}
	}
	
	
	/**
	 * Moves the whole text of the focused text input control to the
	 * system clipboard and clears the control.
	 */
	@Override
	public void cut() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		// Cut, copy and paste act only when a text input control has focus; otherwise they do
		// nothing.
		Node focused = stage.getScene().focusOwnerProperty().get();
		if (focused instanceof TextInputControl) {
			ClipboardContent clipboardContent = new ClipboardContent();
			TextInputControl textField = (TextInputControl)focused;
			clipboardContent.putString(textField.getText());
			clipboard.setContent(clipboardContent);
			// Cut takes the whole text, not the selection, and leaves the control empty.
			textField.setText(null);
		}
	}
	
	
	/**
	 * Copies the whole text of the focused text input control to the
	 * system clipboard.
	 */
	@Override
	public void copy() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		Node focused = stage.getScene().focusOwnerProperty().get();
		if (focused instanceof TextInputControl) {
			ClipboardContent clipboardContent = new ClipboardContent();
			TextInputControl textField = (TextInputControl)focused;
			clipboardContent.putString(textField.getText());
			clipboard.setContent(clipboardContent);
		}
	}
	
	
	/**
	 * Replaces the text of the focused text input control with the
	 * string on the system clipboard, if there is one.
	 */
	@Override
	public void paste() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		Node focused = stage.getScene().focusOwnerProperty().get();
		if (focused instanceof TextInputControl) {			
			TextInputControl textField = (TextInputControl)focused;
			if (clipboard.hasString()) {
				// Paste replaces the whole text, and only when the clipboard holds a string.
				textField.setText(clipboard.getString());
			}
		}
	}
	
	
	/**
	 * Fires the toggle button found in the scene by the given selector.
	 */
	@Override
	public void fireEvent(String id) {
		// The id is used as a scene lookup selector. The node found must be a ToggleButton, or the
		// cast fails.
		((ToggleButton)stage.getScene().lookup(id)).fire();
	}
	
	
	/**
	 * Opens the online course webpage.
	 */
	@Override
	public void showOnlineCourse() {		
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
				"onlineCourse.url", "https://www.vendor.example/online-training/"));
	}
	
	
	/**
	 *  Opens the academy webpage.
	 */
	@Override
	public void showAcademy() {
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
				"academy.url", "https://www.vendor.example/online-training/"));
	}
	
	
	/**
	 * Opens the videos webpage.
	 */
	@Override
	public void showVideos() {
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
				"videos.url", "https://www.vendor.example/just-culture-resources/"));
	}

	
	/**
	 * Opens the contact webpage.
	 */
	@Override
	public void showContact() {
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
				"contact.url", "https://www.vendor.example/contact/advisors/"));
	}

	
	/**
	 * Opens the updates webpage.
	 */
	@Override
	public void showUpdates() {
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
				"show.update.url", "https://www.vendor.example/"));
	}


	/**
	 * Opens the help webpage.
	 */
	@Override
	public void showHelp() {	
		OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
				"help.url", "https://www.vendor.example/contact"));
	}
	
	
	@Override
	public void setBusy(boolean busy) {		
		// override if needed
	}
	
	@Override
	public void setBusy(boolean busy, String text) {		
		// override if needed
	}
	
	
	@Override	
	public void requestLogout() {
		try {
			closeAll(true);
			// Logout happens only when no documents remain open, which means the user confirmed
			// closing them.
			if (docMgr.list().isEmpty()) {
				logout();
			}
		} catch (Exception e) {
			log.error("Error on logout: " + e.getMessage(), e);
			Message.exception("", e);
		}	
	}
	
	
	@Override
	public void logout() {
		RestClient.getInstance().logout();
	}


	/**
	 * Focus owner listener keeps the internal selection in sync with the focused node
	 * to allow copy & paste operations within the application without sharing with the
	 * system clipboard.
	 */
	private class FocusOwnerListener implements ChangeListener<Node> {
		@Override
		public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {
			// The internal selection always follows focus. It holds a value only while an
			// IClipboardable node is focused.
			if (newValue == null) {
				InternalSelection.inst().clear();
			}
			else if (newValue instanceof IClipboardable) {
				InternalSelection.inst().set(((IClipboardable)newValue).getValueForCut());
			}
			else {
				InternalSelection.inst().clear();
			}
		}	
	}

	
	/**
	 * Changes the title of the application to indicate the opened document.
	 */
	private class CurrentDocumentChangeListener implements ChangeListener<Optional<IClientDocument>> {
		@Override
		public void changed(ObservableValue<? extends Optional<IClientDocument>> observable, 
				Optional<IClientDocument> oldValue, 
				Optional<IClientDocument> newValue) {
			
			// The title is refreshed on every change of the current document, including a change
			// to empty.
			refreshAppTitle();
		}
	}
}
