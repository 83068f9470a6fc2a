/*
 * Boots a JavaFX client on the shared library. start reads the settings, hands them to
 * registerServices, installs an uncaught-exception handler that reports through a dialog, and
 * requires a login before it builds any window. The window is a WorkspaceManager showing the home
 * screen under a menu bar. Every menu item forwards to the ExampleAppControlService registered in
 * registerServices, and that service is also given the stage and the workspace manager.
 * registerServices is static and is also called by TestEnvironment without the app being started;
 * it then reads the static application field, which is still null if no instance was constructed.
 */
package com.oe.example;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.UncaughtExceptionDialog;
import com.oe.common.framework.UncaughtExceptionReporter;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.project.ProjectManager;
import com.oe.common.reports.DefaultReportService;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.IReportService;
import com.oe.common.services.ClientProperties;
import com.oe.common.services.IAppControlService;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.PropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import io.honeybadger.reporter.config.StandardConfigContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A short app that plays the library's caller: it registers the services, logs in, checks the
 * licence and shows a window with the workspace and a menu of the app control commands.
 */
public class ExampleApp extends Application {

	private static final Logger log = LoggerFactory.getLogger(ExampleApp.class);

	/** DocumentManager and ProjectManager keep the first IConstService they see, so one per JVM. */
	private static ExampleConstService constService;
	/**
	 * Set by the constructor, which JavaFX runs before start, so registerServices can hand the
	 * running application to the control service.
	 */
	private static Application application;

	private ExampleAppControlService appControl;

	public ExampleApp() {
		application = this;
	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Registers the settings, the constants (once per JVM), the report service and generator and
	 * the app control service.
	 */
	public static synchronized void registerServices(IPropertyService settings) {
		ServiceUtil.register(IPropertyService.class, settings);
		// Every other service is replaced on each call, but the constants are registered only on
		// the first call, so one instance stays registered for the whole JVM.
		if (constService == null) {
			constService = new ExampleConstService();
			ServiceUtil.register(IConstService.class, constService);
		}
		DefaultReportService reportService = new DefaultReportService();
		// The report service is initialised before it is registered, so no caller can get it
		// uninitialised through ServiceUtil.
		reportService.init();
		ServiceUtil.register(IReportService.class, reportService);
		ServiceUtil.register(IReportGenerator.class, new ExampleReportGenerator());
		// Each call registers a new control service; start reads this instance back at the cast
		// below.
		ServiceUtil.register(IAppControlService.class, new ExampleAppControlService(application));
	}

	@Override
	public void start(Stage stage) throws Exception {
		IPropertyService settings = createSettings();
		registerServices(settings);
		Map<String, String> config = new HashMap<>();
		config.put("honeybadger.url", settings.get("honeybadger.url"));
		config.put("honeybadger.api_key", settings.get("honeybadger.api_key"));
		UncaughtExceptionReporter reporter = new UncaughtExceptionReporter(new StandardConfigContext(config));
		// The handler is installed before the login, so an uncaught exception on any thread from
		// then on is logged and then shown.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			log.error("Uncaught exception", e);
			// The handler can run on any thread, so the dialog is built on the FX thread through
			// runLater. String.valueOf turns a null message into "null".
			Platform.runLater(() -> new UncaughtExceptionDialog("Unexpected error", e.getClass().getSimpleName(),
				String.valueOf(e.getMessage()), reporter, e).show());
		});

		// login has already called Platform.exit when it returns false, so start returns without
		// ever showing the stage.
		if (!login()) {
			return;
		}
		// The licence check is handed to TaskUtil and start does not wait for it.
		TaskUtil.start(ProjectManager.inst().checkLicense());

		// The cast holds because registerServices registered an ExampleAppControlService under
		// this key.
		appControl = (ExampleAppControlService) ServiceUtil.get(IAppControlService.class);
		WorkspaceManager<String> wsm = new WorkspaceManager<>(stage);
		// The home screen's FXML is cached with the text bundle before show asks for it by the
		// same key.
		wsm.cache(ExampleApp.class, Const.SCREEN_HOME, Const.FXML_HOME, Res.getBundle());
		wsm.show(Const.SCREEN_HOME);

		BorderPane root = new BorderPane(wsm);
		root.setTop(createMenuBar());
		Scene scene = new Scene(root, 900, 600);
		scene.getStylesheets().add(Const.STYLE_CSS);
		stage.setScene(scene);
		stage.setTitle(Res.get("appcontrol.title.plain"));
		// The stage and the workspace manager are handed over, and the scene is already set,
		// before the focus-owner listener is set up.
		appControl.setStage(stage);
		appControl.setWorkspaceManager(wsm);
		appControl.initFocusOwnerListener();
		stage.setOnCloseRequest(e -> {
			// Consuming the request keeps the window open, and requestExit decides whether the app
			// actually ends.
			e.consume();
			appControl.requestExit();
		});
		stage.show();
	}

	/** Asks for a login and logs the projects' user in; a cancel ends the app. */
	private boolean login() {
		try {
			// A NotLoggedInException from either call ends in the catch below, so loginUser runs
			// only after checkLogin has returned normally.
			RestClient.getInstance().checkLogin();
			ProjectManager.inst().loginUser();
			return true;
		} catch (NotLoggedInException e) {
			log.info("Not logged in, exiting.");
			Platform.exit();
			return false;
		}
	}

	/** Logs out through the library, then asks for a login again as the start does. */
	private void logout() {
		appControl.requestLogout();
		// Asks for a login again only if the library really logged out; if the context is still
		// logged in, nothing happens.
		if (!LoginContext.inst().isLoggedIn()) {
			// The result is ignored because a cancel has already called Platform.exit inside
			// login.
			login();
		}
	}

	/** The settings file conf/client.properties (PropertyService falls back to the shipped one). */
	protected IPropertyService createSettings() {
		// The path is DIRNAME, a separator and FILENAME; it has no root, so it is resolved against
		// the working directory.
		return new PropertyService(ClientProperties.DIRNAME + File.separator + ClientProperties.FILENAME);
	}

	private MenuBar createMenuBar() {
		Menu recent = new Menu("Recent files");
		Menu file = new Menu("File", null,
			item("New document", appControl::requestNewDocument),
			item("New project", appControl::requestNewProject),
			item("Open...", appControl::requestFileOpen),
			item("Open last", appControl::openLastFileOpened),
			recent,
			item("Save", appControl::save),
			item("Save as...", appControl::requestSaveAs),
			item("Close", appControl::closeCurrentFile),
			item("Project manager", () -> appControl.openProjectManager(null)),
			item("Print", appControl::showPrint),
			item("Logout", this::logout),
			item("Exit", appControl::requestExit));
		// The recent-files submenu is rebuilt each time the File menu opens. Each entry's key
		// becomes both the item's text and the argument to openFile.
		file.setOnShowing(e -> recent.getItems().setAll(appControl.lastFilesOpened(true)
			.map(entry -> item(entry.getKey(), () -> appControl.openFile(entry.getKey()))).toList()));
		Menu edit = new Menu("Edit", null,
			item("Cut", appControl::cut),
			item("Copy", appControl::copy),
			item("Paste", appControl::paste));
		Menu help = new Menu("Help", null,
			item("Documentation", appControl::showDocumentation),
			item("Help", appControl::showHelp),
			item("Online course", appControl::showOnlineCourse),
			item("Academy", appControl::showAcademy),
			item("Videos", appControl::showVideos),
			item("Contact", appControl::showContact),
			item("Updates", appControl::showUpdates),
			item("About", appControl::showAbout));
		return new MenuBar(file, edit, help);
	}

	/**
	 * Wraps a plain Runnable as a menu action, and ignores the ActionEvent.
	 */
	private static MenuItem item(String text, Runnable command) {
		MenuItem item = new MenuItem(text);
		item.setOnAction(e -> command.run());
		return item;
	}
}
