/*
 * Per-process singleton that owns the current user's local projects folder, its Drafts subfolder
 * and the license-check state. Construction gives ProjectPresenter a RestProjectServer and then
 * resolves the folder as user.home, then the project.home.path property, then the presenter's
 * current user id. loginUser runs the same resolution after login, so the folders follow whatever
 * id the presenter reports then. Drafts, project directories and document files all live under
 * that folder and take their suffix from IConstService. checkLicense returns a login task without
 * starting it, and the task's state changes drive the observable licenseState.
 */
package com.oe.common.project;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectManager {

	private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);

	public static final String DRAFTS_DIRNAME = "Drafts";

	public enum LicenseState {
		CHECKING, VALID, INVALID
	}

	/**
	 * Created eagerly when the class loads, so the constructor and its directory creation run on
	 * first use of the class.
	 */
	private static ProjectManager instance = new ProjectManager();

	private File projectsDir;
	private File draftsDir;
	private IConstService constService = ServiceUtil.get(IConstService.class);
	/**
	 * Stays INVALID until a checkLicense task reports progress.
	 */
	private ObjectProperty<LicenseState> licenseState = new SimpleObjectProperty<LicenseState>(LicenseState.INVALID);
	/**
	 * Field initializers run before the constructor body, so the presenter is ready when the
	 * constructor calls setServer on it.
	 */
	ProjectPresenter presenter = ProjectPresenter.inst();

	public LicenseState getLicenseState() {
		return licenseState.get();
	}

	public ObjectProperty<LicenseState> licenseStateProperty() {
		return licenseState;
	}

	public static ProjectManager inst() {
		return instance;
	}

	/**
	 * Builds projectsDir/<project>/<prefix><doc suffix>; project "Alpha" and prefix "main" give
	 * Alpha/main plus the suffix under projectsDir. Nothing is created on disk.
	 */
	public File calcFile(String projectName, String prefix) {
		String fileName = projectName + File.separator + prefix + constService.getDocSuffix();
		return new File(projectsDir, fileName);
	}

	private ProjectManager() {
		presenter.setServer(new RestProjectServer());
		// projectsDir and draftsDir stay null until this runs, and every other method here depends
		// on them.
		checkCurrentUserDirs();
	}

	public void checkCurrentUserDirs() {
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		String projectPath = Paths.get(prop.get("project.home.path"), presenter.getCurrentUserID()).toString();
		projectsDir = new File(System.getProperty("user.home"), projectPath);
		draftsDir = new File(projectsDir, DRAFTS_DIRNAME);
		// Creating Drafts also creates projectsDir as its parent.
		draftsDir.mkdirs();
	}

	public void loginUser() throws NotLoggedInException {
		presenter.loginUser();
		checkCurrentUserDirs();
	}

	public LoginUnauthenticatedTask checkLicense() {
		String username = LoginContext.inst().calcUnauthenticatedUserEmail();
		String password = LoginContext.inst().calcUnauthenticatedUserPassword();
		LoginUnauthenticatedTask task = new LoginUnauthenticatedTask(username, password);
		task.stateProperty().addListener(new ChangeListener<Worker.State>() {

			@Override
			public void changed(ObservableValue<? extends Worker.State> observable,
					Worker.State oldValue, Worker.State newValue) {
				// Only RUNNING, SUCCEEDED and FAILED change the state; a task that is cancelled
				// after running leaves it at CHECKING.
				if (newValue.equals(Worker.State.RUNNING))
					licenseStateProperty().set(LicenseState.CHECKING);
				if (newValue.equals(Worker.State.SUCCEEDED))
					licenseStateProperty().set(LicenseState.VALID);
				if (newValue.equals(Worker.State.FAILED))
					licenseStateProperty().set(LicenseState.INVALID);
			}
		});
		return task;
	}

	/**
	 * Tries "<model.untitled>-1", "-2" and so on and creates the first name not on disk; with -1
	 * and -2 present it returns -3. Synchronized so concurrent callers on this singleton cannot
	 * pick the same number. Returns null if creation throws.
	 */
	public synchronized File getNextDraftFile() {
		String prefix = Res.get("model.untitled");
		final int maxDrafts = Integer.MAX_VALUE;
		for (int i = 1; i < maxDrafts; i++) {
			String fn = prefix + "-" + i + constService.getDocSuffix();
			File file = new File(draftsDir, fn);
			if (!file.exists()) {
				try {
					file.createNewFile();
					return file;
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					return null;
				}
			}
		}
		return null;
	}

	public List<String> listProjectNames() {
		List<String> list = new ArrayList<String>();
		// listFiles returns null when projectsDir is missing or not a directory, and the loop
		// would then throw NullPointerException; the constructor's mkdirs normally creates it.
		for (File f : projectsDir.listFiles()) {
			// We show only directories whose name contains no "."
			if (f.isDirectory() && !f.getName().contains(".")) {
				list.add(f.getName());
			}
		}
		return list;
	}

	/**
	 * Fails with a localized IOException if anything of that name already exists or if the
	 * directory cannot be created.
	 */
	public void create(String projectName) throws IOException {
		File project = new File(projectsDir, projectName);
		if (project.exists()) {
			throw new IOException(Res.get("project.error.directory.exists"));
		}
		if (!project.mkdirs()) {
			throw new IOException(Res.get("project.error.cannot.create"));
		}
	}

	public File getProjectsDir() {
		return projectsDir;
	}

}
