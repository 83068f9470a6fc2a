/*
 * Keeps a user's projects in step between a local folder tree under the user's home directory and
 * a remote project server. One static instance is built when the class loads: it reads a saved
 * users list and picks the current user id. Most server methods wrap a JavaFX Task and return an
 * observable property that the task's success or failure handler fills in. The task runs on a
 * cached thread pool or inline, depending on the async flag. Long operations put a label in
 * runningTasks under a fresh UUID and remove it when they finish. Local methods create, list,
 * rename, copy and delete project folders, entry files and their "-attach" directories.
 */
package com.oe.common.project;

import com.oe.common.bundles.Res;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.projects.EntryModifiedStatus;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectPresenter {

	private static final Logger log = LoggerFactory.getLogger(ProjectPresenter.class);
	/**
	 * Key in the users Properties under which the last logged-in user id is stored. It sits beside
	 * the id-to-name pairs in the same table.
	 */
	final String LAST = "last";
	/**
	 * Read once when the class loads; it is resolved under the user.home system property, not used
	 * as an absolute path.
	 */
	private static String projectPath = ServiceUtil.get(IPropertyService.class).get("project.home.path");
	private static Path homePath = Paths.get(System.getProperty("user.home"), projectPath);
	private static Path usersFilePath = Paths.get(homePath.toString(), "users.lst");
	/**
	 * Static fields initialise in the order they are written, so this line must stay below
	 * homePath and usersFilePath. The constructor reads both, and above them they would still be
	 * null.
	 */
	private static ProjectPresenter presenter = new ProjectPresenter(true);
	/**
	 * When true, tasks are submitted to executorService. When false, each method calls task.run()
	 * on the calling thread before returning its property.
	 */
	private boolean async;
	private ProjectServer server;
	private final ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * Maps user id to display name, plus the LAST key. It is loaded from usersFilePath and
	 * replaced wholesale by loginUser when the server returns a non-empty list.
	 */
	private Properties users = new Properties();
	/**
	 * "0" stands for the local, not-logged-in user, as getUserName shows.
	 */
	private String currentUserID;
	private IConstService constService = ServiceUtil.get(IConstService.class);

	/**
	 * Synchronized because entries can be removed from worker threads, for example inside
	 * calculateEntryHash's call(). Keys are per-operation UUIDs and values are localized progress
	 * labels.
	 */
	public ObservableMap<UUID, String> runningTasks = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());


	/**
	 * Returns whatever instance is current. setHomePath replaces it, so a reference kept from
	 * before that call goes on using the old home and server.
	 */
	public static ProjectPresenter inst() {
		return presenter;
	}

	private ProjectPresenter(boolean async) {
		this.async = async;
		// The server folder is a sibling of the home folder: for a home of /u/app/projects this
		// gives /u/app/server.
		Path serverPath = Paths.get(homePath.getParent().toString(), "server");
		setServer(new FileProjectServer(serverPath.toString()));
		loadUsersList();
		currentUserID = users.getProperty(LAST);
		// With no saved users file, or no LAST entry in it, the user falls back to the local id
		// "0".
		if (currentUserID == null) {
			currentUserID = "0";
		}
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public static void setHomePath(Path homePath) {
		// Only homePath and usersFilePath are rebuilt; projectPath keeps its old value.
		ProjectPresenter.homePath = homePath;
		usersFilePath = Paths.get(homePath.toString(), "users.lst");
		// The new instance starts with async true and a fresh FileProjectServer. Earlier setAsync
		// or setServer calls are therefore lost, and callers must fetch it again through inst().
		presenter = new ProjectPresenter(true);
	}

	public Path getUserHomePath(String userID) {
		// For a home of /h/p and userID "7" this gives /h/p/7.
		return Paths.get(homePath.toString(), userID);
	}

	/**
	 * When online: load list of users and last logged in user ID, update both lists.
	 */
	public void loginUser() throws NotLoggedInException {
		// An empty list from the server leaves the local users table untouched. A non-empty one
		// replaces it and is written to disk at once.
		Properties usersList = server.getUsersList();
		assert usersList != null;
		if (!usersList.isEmpty()) {	// The user is logged in
			users = usersList;
			saveUsersList();
		}
		// The server's current id becomes the local current user and is saved under LAST. The file
		// may therefore be written twice in one call.
		if (server.getCurrentUserID() != null) {
			currentUserID = server.getCurrentUserID();
			users.put(LAST, currentUserID);
			saveUsersList();
		}
	}

	private void loadUsersList() {
		// A missing or unreadable file leaves users empty, so the constructor falls back to id
		// "0".
		try (InputStream in = Files.newInputStream(usersFilePath)) {
			users.load(in);
		} catch (IOException e) {
			// no saved users list yet
		}
	}

	/**
	 * Synchronized so that writes to the same file from different threads cannot interleave.
	 */
	private synchronized void saveUsersList() {
		try {
			// Runs before the file is opened for writing; an IOException from either step is only
			// logged, never thrown to the caller.
			ProjectManager.inst().checkCurrentUserDirs();
			// CREATE with TRUNCATE_EXISTING overwrites any earlier content in full.
			try (OutputStream out = Files.newOutputStream(usersFilePath, StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING)) {
				users.store(out, "last updated on");
			}
		} catch (IOException e) {
			log.error("Error saving local users list", e);
		}
	}

	public String getCurrentUserID() {
		return currentUserID;
	}

	public String getUserName(String id) {
		// A name is used when the id is known. Otherwise id "0" reads "Local user", and any other
		// id gets the localized unknown-user text formatted with the id.
		return users.getProperty(id,
				Objects.equals(id, "0") ? "Local user" : String.format(Res.get("collaboration.node.unknown_user"), id));
	}

	public void setServer(ProjectServer server) {
		this.server = server;
	}

	public static Path getHomePath() {
		return homePath;
	}

	public static Path getUsersFilePath() {
		return usersFilePath;
	}

	/**
	 * The caller gives up the stream: it is closed in the finally block whether or not the copy
	 * succeeds.
	 */
	public void saveEntry(InputStream stream, ProjectEntry entry) throws IOException {
		try {
			new File(entry.getPathToEntry(true).toString()).mkdirs();
			// REPLACE_EXISTING overwrites an existing file, or an empty directory, at the entry's
			// local path.
			Files.copy(stream, entry.getPathToEntry(true), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			IOUtils.closeQuietly(stream);
		}

	}

	/**
	 * When offline: return Map<UserID, List<ProjectName>> for managed projects in
	 * local storage
	 */
	public Map<String, List<String>> loadLocalProjects() {
		try {
			LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
			// Each child of the home folder is treated as a user id, and each subfolder under it
			// as a project name. Map order follows the listing order.
			try (Stream<Path> list = Files.list(homePath)) {
				list
						.map(Path::getFileName)
						.map(Path::toString)
						.forEach(user -> {
							// A child that cannot be listed, such as the users.lst file itself,
							// throws here and is skipped without an entry in the map.
							try (Stream<Path> userEntries = Files.list(getUserHomePath(user))) {
								map.put(user, userEntries
										.filter(f -> Files.isDirectory(f))
										.map(Path::getFileName)
										.map(Path::toString)
										.collect(Collectors.toList()));
							} catch (IOException ex) {
							}
						});
			}
			return map;
		} catch (IOException e) {
			// If the home folder itself cannot be listed, the caller gets an empty map instead of
			// an exception.
			return FXCollections.emptyObservableMap();
		}
	}

	/**
	 * Creates a local project folder
	 *
	 * @return true if the folder was created, false if it already exists
	 * @throws IOException if the folder can't be created
	 */
	public boolean createLocalProject(String userID, String name) throws Exception {
		// There are three outcomes: a new folder gives true, an existing path gives false, and a
		// failed mkdirs throws.
		String path = Paths.get(getUserHomePath(userID).toString(), name).toString();
		File file = new File(path);
		if (!file.exists()) {
			if (file.mkdirs()) {
				return true;
			} else {
				throw new IOException("Can't create project folder " + file.getAbsolutePath());
			}
		}
		return false;
	}

	/**
	 * When offline: return List<File> for managed project in local storage
	 */
	public List<File> loadLocalProject(String userID, String folderName) throws Exception {
		Path path = Paths.get(getUserHomePath(userID).toString(), folderName);
		try (Stream<Path> list = Files.list(path)) {
			// The result is flat: plain files from the project folder, plus the contents of each
			// "-attach" folder one level down. Other subfolders are skipped, so a, a-attach/x and
			// sub/ give [a, x].
			List<File> files = list
					.map(Path::toFile)
					.collect(Collectors.toList());
			List<File> res = new ArrayList<>();
			files.forEach(file -> {
				if (!file.isDirectory()) {
					res.add(file);
				} else {
					if (file.getName().endsWith("-attach")) {
						try (Stream<Path> attaches = Files.list(Paths.get(file.getPath()))) {
							res.addAll(attaches
									.map(Path::toFile)
									.collect(Collectors.toList()));
						} catch (IOException ex) {
							log.error("Error loading attaches", ex);
						}
					}
				}
			});
			return res;
		} catch (Exception e) {
			log.error("Couldn't load project " + path.toAbsolutePath().toString(), e);
			return Collections.emptyList();
		}
	}

	public void removeLocalProject(String userID, String name) throws IOException {
		Path path = Paths.get(getUserHomePath(userID).toString(), name);
		FileUtil.removeDirectory(path);
	}

	public void removeProjectEntry(ProjectEntry entry) throws IOException {
		Files.deleteIfExists(entry.getPathToEntry(true));
		// Only FILE entries own an attach folder, so only those have it removed after the entry
		// itself is deleted.
		if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)
				&& Files.exists(Paths.get(entry.getAttachesPath(true)))) {
			FileUtil.removeDirectory(Paths.get(entry.getAttachesPath(true)));
		}
	}

	/**
	 * When online: load info for server project list
	 */
	public ListProperty<JSONObject> loadServerProjects(String userID) throws NotLoggedInException {
		UUID currentTask = UUID.randomUUID();
		// The label is registered before loginUser, so a login failure must remove it in the catch
		// below.
		runningTasks.put(currentTask, Res.get("collaboration.running.loading_server_data"));
		try {
			loginUser();
			// Starts with a null value. It becomes an empty list on failure, or the server's list
			// on success.
			ListProperty<JSONObject> result = new SimpleListProperty<>();
			Task<ServerResponse<List<JSONObject>>> task = server.loadProjectsList(userID);
			task.setOnFailed(event -> {
				runningTasks.remove(currentTask);
				result.set(FXCollections.emptyObservableList());
			});
			task.setOnSucceeded(event -> {
				runningTasks.remove(currentTask);
				result.setValue(FXCollections.observableList(task.getValue().getValue()));
			});
			if (async) {
				executorService.submit(task);
			} else {
				task.run();
			}
			return result;
		} catch (NotLoggedInException ex) {
			runningTasks.remove(currentTask);
			throw ex;
		}
	}

	/**
	 * Not tracked in runningTasks. The property holds a status-100 placeholder response until the
	 * task finishes.
	 */
	public ObjectProperty<ServerResponse<String>> sendProject(String userID, String name) throws NotLoggedInException {
		Task<ServerResponse<String>> responseTask = server.sendProject(userID, name);
		ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
				new ServerResponse<>(Response.status(100).build())
		);
		responseTask.setOnSucceeded(event -> {
			result.setValue(responseTask.getValue());
		});
		responseTask.setOnFailed(event -> {
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	/**
	 * Works like sendProject: a placeholder status 100 is replaced by the task's value on success
	 * or failure.
	 */
	public ObjectProperty<ServerResponse<List<JSONObject>>> retrieveEntries(String userID, String projectName) throws NotLoggedInException {
		Task<ServerResponse<List<JSONObject>>> responseTask = server.retrieveEntries(userID, projectName);
		ObjectProperty<ServerResponse<List<JSONObject>>> result = new SimpleObjectProperty<>(
				new ServerResponse<>(Response.status(100).build())
		);
		responseTask.setOnSucceeded(event -> {
			result.setValue(responseTask.getValue());
		});
		responseTask.setOnFailed(event -> {
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	public ObjectProperty<ServerResponse<String>> sendEntry(ProjectEntry entry) throws IOException, NotLoggedInException {
		assert !entry.getEntryType().equals(ProjectEntry.EntryType.PROJECT);
		String md5Hex;
		// A stored hash is reused; only an empty one triggers reading the whole file to compute
		// it.
		if (entry.getHash().isEmpty()) {
			try (InputStream data = Files.newInputStream(entry.getPathToEntry(true))) {
				md5Hex = FileUtil.calcHash(data);
			}
		} else {
			md5Hex = entry.getHash();
		}
		// This stream goes to the server task and is closed in this method only when the server
		// call refuses for want of a login.
		InputStream stream = Files.newInputStream(entry.getPathToEntry(true));
		UUID taskID = UUID.randomUUID();
		runningTasks.put(taskID, String.format(Res.get("collaboration.running.sending_entry"), entry.getPathToEntry(true)));
		Task<ServerResponse<String>> responseTask;
		try {
			responseTask = server.sendEntry(
					entry.getPathToEntry(false).toString(),
					entry.getFilename(),
					md5Hex,
					stream,
					"file");
		} catch (NotLoggedInException ex) {
			// The task never received the stream, so it is closed here along with the label before
			// the exception is passed on.
			stream.close();
			runningTasks.remove(taskID);
			throw ex;
		}
		ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
				new ServerResponse<>(Response.status(100).build()), "");
		responseTask.setOnSucceeded(event -> {
			// Attaches are sent only after the parent gets its server id, since they belong to it.
			// A non-success status is passed on as the result, so the caller can show it.
			if (responseTask.getValue().getResponse().getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
				// The server reply body is JSON whose integer "id" becomes the entry id, so
				// {"id":42} gives "42".
				JSONObject jsonObject = new JSONObject(responseTask.getValue().getValue());
				entry.setId(Integer.toString(jsonObject.getInt("id")));
				entry.getAttaches().forEach(a -> {
					try {
						// Each attach is sent through this same method, so it gets its own label
						// and hash handling; its returned property is left unused.
						sendEntry(a).addListener((observable, oldValue, newValue) -> {
						});
					} catch (IOException | NotLoggedInException failure) {
						log.error("Error sending attach " + a.getFilename(), failure);
					}
				});
			}
			result.setValue(responseTask.getValue());
			runningTasks.remove(taskID);
		});
		responseTask.setOnFailed(event -> {
			runningTasks.remove(taskID);
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	public ObjectProperty<ServerResponse<String>> updateEntry(String id, ProjectEntry entry) throws IOException, NotLoggedInException {
		// Unlike sendEntry, the hash is always recomputed from the local file; any stored hash is
		// ignored.
		String md5Hex = FileUtil.calcHash(new File(entry.getPathToEntry(true).toString()));
		InputStream inputStream = Files.newInputStream(entry.getPathToEntry(true));
		UUID taskID = UUID.randomUUID();
		runningTasks.put(taskID,
				String.format(Res.get("collaboration.running.updating_entry"), entry.getPathToEntry(true)));
		Task<ServerResponse<String>> responseTask;
		try {
			// The stream goes to the server task, and is closed here only if the server refuses
			// for want of a login.
			responseTask = server.updateEntry(id, md5Hex, inputStream);
		} catch (NotLoggedInException ex) {
			inputStream.close();
			runningTasks.remove(taskID);
			throw ex;
		}
		ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
				new ServerResponse<>(Response.status(100).build())
		);
		responseTask.setOnSucceeded(event -> {
			runningTasks.remove(taskID);
			// Runs for any completed response, whatever its status. NEW attaches are sent; the
			// others are updated under their own server id, or under the id of the paired entry
			// when their own is null.
			entry.getAttaches().forEach(a -> {
				try {
					if (a.getModifiedStatus().equals(EntryModifiedStatus.NEW)) {
						sendEntry(a).addListener((observable, oldValue, newValue) -> {
						});
					} else {
						String aid = a.getId() == null ? a.getOtherEntry().getId() : a.getId();
						updateEntry(aid, a).addListener((observable, oldValue, newValue) -> {
						});
					}
				} catch (IOException | NotLoggedInException failure) {
					log.error("Error sending attach " + a.getFilename(), failure);
				}
			});
			result.setValue(responseTask.getValue());
		});
		responseTask.setOnFailed(event -> {
			runningTasks.remove(taskID);
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	/**
	 * Identifies the server entry by entry.getId(), so the entry must already carry its server id;
	 * no label is tracked.
	 */
	public ObjectProperty<ServerResponse<String>> renameServerEntry(ProjectEntry entry, String oldName, String newName, String newPath)
			throws IOException, NotLoggedInException {
		Task<ServerResponse<String>> responseTask = server.renameEntry(
				entry.getId(), oldName, newName, newPath);
		ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
				new ServerResponse<>(Response.status(100).build()));
		responseTask.setOnSucceeded(event -> {
			result.setValue(responseTask.getValue());
		});
		responseTask.setOnFailed(event -> {
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	public ObjectProperty<ServerResponse<InputStream>> retrieveEntry(String id, String name) throws NotLoggedInException {
		UUID taskID = UUID.randomUUID();
		Task<ServerResponse<InputStream>> responseTask = server.retrieveEntry(id);
		runningTasks.put(taskID, String.format(Res.get("collaboration.running.retrieving_entry"), name));
		// Unlike the other server methods, this property starts as null, not as a status-100
		// placeholder.
		ObjectProperty<ServerResponse<InputStream>> result = new SimpleObjectProperty<>();
		responseTask.setOnSucceeded(event -> {
			try {
				runningTasks.remove(taskID);
				result.setValue(new ServerResponse<>(responseTask.getValue().getResponse(), responseTask.getValue().getValue()));
			} catch (Exception failure) {
				log.error("Error receiving entry " + id, failure);
				// An exception while unwrapping becomes a 500 response that carries the exception
				// in a "reason" header.
				result.setValue(new ServerResponse<>(Response.serverError().header("reason", failure).build()));
			}
		});
		responseTask.setOnFailed(event -> {
			runningTasks.remove(taskID);
			result.setValue(new ServerResponse<>(Response.serverError().build()));
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	public ObjectProperty<ServerResponse<List<JSONObject>>> retrieveAttaches(ProjectEntry entry) throws NotLoggedInException {
		Task<ServerResponse<List<JSONObject>>> responseTask = server.getAttachesList(entry.getAttachesPath(false));
		ObjectProperty<ServerResponse<List<JSONObject>>> result = new SimpleObjectProperty<>();
		responseTask.setOnSucceeded(event -> {
			try {
				// On success the status is always reported as 200 OK, with the server's list as
				// the value.
				result.setValue(new ServerResponse<>(Response.ok().build(), responseTask.getValue().getValue()));
			} catch (Exception failure) {
				log.error("Error receiving attaches list for entry " + entry.getFilename(), failure);
				result.setValue(new ServerResponse<>(Response.serverError().header("reason", failure).build()));
			}
		});
		responseTask.setOnFailed(event -> {
			result.setValue(new ServerResponse<>(Response.serverError().build()));
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	/**
	 * Uses the raw ServerResponse type, so callers receive an untyped value.
	 */
	public ObjectProperty<ServerResponse> removeServerEntry(String id, String name) throws NotLoggedInException {
		UUID taskID = UUID.randomUUID();
		Task<ServerResponse> responseTask = server.removeEntry(id);
		runningTasks.put(taskID, String.format(Res.get("collaboration.running.removing_entry"), name));
		ObjectProperty<ServerResponse> result = new SimpleObjectProperty<>();
		responseTask.setOnSucceeded(event -> {
			runningTasks.remove(taskID);
			result.setValue(responseTask.getValue());
		});
		responseTask.setOnFailed(event -> {
			runningTasks.remove(taskID);
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}

	public ObjectProperty<String> calculateEntryHash(ProjectEntry entry) {
		// "0" is the placeholder listeners see until the computed hash replaces it.
		ObjectProperty<String> res = new SimpleObjectProperty<>("0");
		UUID taskID = UUID.randomUUID();
		runningTasks.put(taskID, String.format(Res.get("collaboration.running.call_hash"), entry.getPathToEntry(true).toString()));
		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				String s = FileUtil.calcHash(new File(entry.getPathToEntry(true).toString()));
				log.info("Calculated hash for " + entry.getPathToEntry(true).toString() + ": " + s);
				// The label is removed inside call; a failing hash removes it in the failure
				// handler.
				runningTasks.remove(taskID);
				return s;
			}
		};
		task.setOnSucceeded(event -> {
			res.setValue(task.getValue());
		});
		task.setOnFailed(event -> {
			runningTasks.remove(taskID);
			res.setValue(task.getValue());
		});
		if (async) {
			executorService.submit(task);
		} else {
			task.run();
		}
		return res;
	}

	public void renameLocalEntry(ProjectEntry entry, Path oldPath, String newName, Path newPath) throws IOException {
		try {
			// The old entry is built from the old path before the move, so its attach path
			// reflects the old name.
			ProjectEntry oldEntry = new ProjectEntry(oldPath, ProjectEntry.EntryType.FILE, entry.getParentEntry());
			// The target folder is newPath when it is given, otherwise the entry's current parent.
			// So /p/a.doc with newName b.doc and no newPath moves to /p/b.doc.
			Files.move(oldPath, Paths.get(newPath == null ? entry.getPathToEntry(true).getParent().toString() : newPath.toString(), newName));
			// Only FILE entries carry an attach folder that has to follow the rename; directories
			// move in one step.
			if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
				String oldAttaches = oldEntry.getAttachesPath(true);
				ProjectEntry newEntry = new ProjectEntry(entry);
				newEntry.setFilename(newName);
				if (new File(oldAttaches).exists()) {
					if (newPath == null) {
						Files.move(Paths.get(oldAttaches), Paths.get(newEntry.getAttachesPath(true)));
					} else {
						Files.move(Paths.get(oldAttaches),
								Paths.get(newPath.toString(),
										StringUtils.removeEnd(newName, constService.getDocSuffix()) + "-attach"));
					}
				}
			}
		} catch (IOException e) {
			// Logged and then rethrown, so the caller still sees the failure.
			log.error("Error renaming project " + oldPath + " to " + newName, e);
			throw e;
		}
	}

	public void copyLocalFileEntry(ProjectEntry entry, Path oldPath, String newName, Path newPath) throws IOException {
		try {
			assert entry.getEntryType().equals(ProjectEntry.EntryType.FILE);
			ProjectEntry oldEntry = new ProjectEntry(oldPath, ProjectEntry.EntryType.FILE, entry.getParentEntry());
			// Files.copy without REPLACE_EXISTING throws if the target name already exists in the
			// destination folder.
			Files.copy(oldPath, Paths.get(newPath == null ? entry.getPathToEntry(true).getParent().toString() : newPath.toString(), newName));
			if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
				String oldAttaches = oldEntry.getAttachesPath(true);
				ProjectEntry newEntry = new ProjectEntry(entry);
				newEntry.setFilename(newName);
				// The attach folder is copied recursively to the same destination rules as in
				// renameLocalEntry; an entry without one copies only the file.
				if (new File(oldAttaches).exists()) {
					if (newPath == null) {
						FileUtil.copyDirectory(Paths.get(oldAttaches), Paths.get(newEntry.getAttachesPath(true)));
					} else {
						FileUtil.copyDirectory(Paths.get(oldAttaches),
								Paths.get(newPath.toString(),
										StringUtils.removeEnd(newName, constService.getDocSuffix()) + "-attach"));
					}
				}
			}
		} catch (IOException e) {
			log.error("Error renaming project " + oldPath + " to " + newName, e);
			throw e;
		}
	}

	public void copyLocalProjectEntry(ProjectEntry project, String newName, Path newPath) throws IOException {
		// newPath must be non-null here; the whole project folder is copied recursively into it
		// under newName.
		FileUtil.copyDirectory(project.getPathToEntry(true), Paths.get(newPath.toString(), newName));
	}

	public ObjectProperty<ServerResponse<String>> copyServerEntry(ProjectEntry itemToCopy, String newName, String newPath) throws NotLoggedInException {
		UUID taskID = UUID.randomUUID();
		// The task is created before the label is added, so a NotLoggedInException leaves
		// runningTasks untouched.
		Task<ServerResponse<String>> responseTask = server.copyEntry(itemToCopy, newName, newPath);
		runningTasks.put(taskID, String.format(Res.get("collaboration.running.copying_entry"), itemToCopy.getFilename(), newName));
		ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
				new ServerResponse<>(Response.status(100).build()));
		responseTask.setOnSucceeded(event -> {
			runningTasks.remove(taskID);
			result.setValue(responseTask.getValue());
		});
		responseTask.setOnFailed(event -> {
			runningTasks.remove(taskID);
			result.setValue(responseTask.getValue());
		});
		if (async) {
			executorService.submit(responseTask);
		} else {
			responseTask.run();
		}
		return result;
	}
}
