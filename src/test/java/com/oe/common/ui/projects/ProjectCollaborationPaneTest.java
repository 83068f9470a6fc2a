/*
 * Tests ProjectCollaborationPane end to end by logging user 101 into a running backend, showing
 * the pane in its own stage and pressing its buttons on the FX thread. Results are checked in
 * three places: the user's local home folder, the server's file store read directly, and both
 * trees. Sends, retrieves and reloads run as background tasks, so the lookup helpers poll with a
 * ten-second limit instead of reading once. idle waits until the presenter has no running task and
 * both trees stay the same between two looks, and tests call it before reading items that a
 * pending reload could replace.
 */
package com.oe.common.ui.projects;

import static com.oe.common.ui.projects.EntryModifiedStatus.CHILDREN;
import static com.oe.common.ui.projects.EntryModifiedStatus.MODIFIFED;
import static com.oe.common.ui.projects.EntryModifiedStatus.NEW;
import static com.oe.common.ui.projects.EntryModifiedStatus.NOT_MODIDFIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.bundles.Res;
import com.oe.common.framework.InternalClipboard;
import com.oe.common.project.ProjectManager;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.project.RestProjectServer;
import com.oe.common.services.IAppControlService;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import backend.FileStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProjectCollaborationPane, driven through its buttons, against the backend stand-in as alice (101).
 */
public class ProjectCollaborationPaneTest {

	/**
	 * Each test gets a fresh folder for the settings that open writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read directly by stored and the checks, so a test can see what an upload really wrote;
	 * static so the static helpers can reach it.
	 */
	private static FileStore server;
	/**
	 * User 101's local project folder; write resolves its paths under it, and "../102" reaches the
	 * sibling folder of user 102.
	 */
	private static Path home;
	private ProjectCollaborationPane pane;
	private TreeView<ProjectEntry> local;
	private TreeView<ProjectEntry> remote;
	private Stage stage;

	/**
	 * ProjectPresenter keeps the home folder of the first settings the JVM saw: points it at the
	 * registered settings' folder and logs the presenters in, as the app does after its login.
	 */
	public static void useSettingsHome() throws Exception {
		// The home is user.home joined with the project.home.path setting, so it must run after
		// the settings are registered.
		ProjectPresenter.setHomePath(Paths.get(System.getProperty("user.home"),
			ServiceUtil.get(IPropertyService.class).get("project.home.path")));
		ProjectPresenter.inst().setServer(new RestProjectServer());
		ProjectPresenter.inst().loginUser();
		ProjectManager.inst().loginUser();
	}

	/**
	 * Order matters: settings and login come first, then useSettingsHome, because the presenters
	 * read the registered properties and the current session; home is asked for only once the home
	 * path is set.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void open() throws Exception {
		// The settings point the client at the backend's port.
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		TestEnvironment.login("alice@example.com", "alice-pass-1");
		useSettingsHome();
		server = TestEnvironment.backend().getFiles();
		// Local folder of user 101, the id the login above maps to.
		home = ProjectPresenter.inst().getUserHomePath("101");
		// The pane is built and shown on the FX thread; the tree lookups below rely on its
		// #localTree and #serverTree ids.
		FxTestSupport.runFx(() -> {
			pane = new ProjectCollaborationPane(false);
			stage = new Stage();
			stage.setScene(new Scene(pane, 900, 600));
			stage.show();
		});
		local = (TreeView<ProjectEntry>) pane.lookup("#localTree");
		remote = (TreeView<ProjectEntry>) pane.lookup("#serverTree");
	}

	/**
	 * Closing the stage and clearing the shared clipboard keeps a copy or cut from one test from
	 * enabling a paste in the next.
	 */
	@After
	public void close() throws Exception {
		FxTestSupport.runFx(() -> {
			stage.close();
			InternalClipboard.inst().clear();
		});
	}

	/**
	 * Finds the button by its id and fires it on the FX thread.
	 */
	private void fire(String button) throws Exception {
		FxTestSupport.runFx(() -> ((Button) pane.lookup("#" + button)).fire());
	}

	/** Presses a button whose handler shows a modal dialog, and answers the text input dialog. */
	private void fireAndInput(String button, String text) throws Exception {
		// The handler blocks in a modal dialog until it is answered, so the press is started
		// without waiting for it to finish.
		FxTestSupport.startOnFx(() -> ((Button) pane.lookup("#" + button)).fire());
		DialogPane dialog = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.runFx(() -> {
			((TextField) dialog.lookup(".text-field")).setText(text);
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
		});
		// An empty FX run lets what the handler does after the dialog closes finish before the
		// test goes on.
		FxTestSupport.runFx(() -> { });
	}

	/**
	 * Returns the dialog's text, which tests search for the entry's name or the server's error.
	 */
	private String fireAndAnswer(String button, ButtonType answer) throws Exception {
		FxTestSupport.startOnFx(() -> ((Button) pane.lookup("#" + button)).fire());
		String text = FxTestSupport.answerDialog(answer);
		FxTestSupport.runFx(() -> { });
		return text;
	}

	/** Renames in place: starts editing the item, types the name and presses Enter. */
	private void edit(TreeView<ProjectEntry> tree, TreeItem<ProjectEntry> item, String name) throws Exception {
		select(tree, item);
		// A one-element array lets the polling lambda hand the editor out.
		TextField[] field = new TextField[1];
		// a hash arriving while editing redraws the cell and drops its editor: start again then
		FxTestSupport.waitUntil(() -> (field[0] = find(() -> {
			TextField editor = (TextField) tree.lookup(".tree-cell .text-field");
			if (editor == null) {
				// Cancelling and restarting the edit brings the editor back; the loop keeps trying
				// until a lookup finds it.
				tree.edit(null);
				tree.edit(item);
			}
			return editor;
		})) != null, 10_000);
		FxTestSupport.runFx(() -> {
			field[0].setText(name);
			// The Enter key event is fired straight at the editor to commit the new name.
			Event.fireEvent(field[0], new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
		});
	}

	/**
	 * Wraps the checked exception from onFx, so the call can sit inside waitUntil conditions.
	 */
	private static <T> T find(Callable<T> call) {
		try {
			return FxTestSupport.onFx(call);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void select(TreeView<ProjectEntry> tree, TreeItem<ProjectEntry> item) throws Exception {
		FxTestSupport.runFx(() -> {
			// Ancestors are expanded first, because TreeView.getRow gives -1 for an item under a
			// collapsed parent and the selection would then miss it.
			for (TreeItem<ProjectEntry> parent = item.getParent(); parent != null; parent = parent.getParent()) {
				parent.setExpanded(true);
			}
			tree.getSelectionModel().clearAndSelect(tree.getRow(item));
		});
	}

	/** The item under the tree's root at the path of names, waiting for it to show. */
	private ProjectTreeItem item(TreeView<ProjectEntry> tree, String... names) throws Exception {
		// A one-element array carries the match out of the polling lambda.
		ProjectTreeItem[] found = new ProjectTreeItem[1];
		FxTestSupport.waitUntil(() -> (found[0] = find(tree, names)) != null, 10_000);
		return found[0];
	}

	/**
	 * Walks down from the root by child name; once a name is missing the item stays null, so a
	 * missing level yields null rather than an exception.
	 */
	private ProjectTreeItem find(TreeView<ProjectEntry> tree, String... names) {
		return find(() -> {
			ProjectTreeItem item = (ProjectTreeItem) tree.getRoot();
			for (String name : names) {
				item = item == null ? null : item.findChild(name);
			}
			return item;
		});
	}

	private void waitStatus(TreeView<ProjectEntry> tree, EntryModifiedStatus status, String... names) throws Exception {
		FxTestSupport.waitUntil(() -> find(tree, names) != null && find(tree, names).getValue().getModifiedStatus() == status, 10_000);
	}

	/**
	 * Waits until the presenter has no task running (sending, retrieving, hashing...) and neither
	 * tree changes its items, their attachments or their links between two looks: the project
	 * and attachment lists load without a running task.
	 */
	private void idle() throws Exception {
		// Two snapshots taken 250 ms apart must be equal and non-null. For example, a reload that
		// swaps in new items makes one snapshot differ, and the loop goes on.
		List<Object> last = null;
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// read on the FX thread, where a finished task's handler starts the next before it ends
			List<Object> now = find(() -> ProjectPresenter.inst().runningTasks.isEmpty() ? state() : null);
			if (now != null && now.equals(last)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			last = now;
			Thread.sleep(250);
		}
	}

	/**
	 * Walks both trees breadth-first: the loop sees children appended during iteration, since it
	 * checks size on each pass. Per item it records the item itself, its attachment count and
	 * whether it has a twin. TreeItem compares by identity, so a rebuilt tree never matches the
	 * old snapshot.
	 */
	private List<Object> state() {
		List<Object> state = new ArrayList<>();
		List<TreeItem<ProjectEntry>> items = new ArrayList<>(List.of(local.getRoot(), remote.getRoot()));
		for (int i = 0; i < items.size(); i++) {
			TreeItem<ProjectEntry> item = items.get(i);
			state.addAll(List.of(item, item.getValue().getAttaches().size(), item.getValue().getOtherEntry() == null));
			items.addAll(item.getChildren());
		}
		return state;
	}

	/**
	 * Loads the server tree and waits until a sample file and another user's file show, then until
	 * everything settles.
	 */
	private void load() throws Exception {
		fire("btnLoadAll");
		item(remote, "Samples", "Welcome.txt");
		// The other-users node's label comes from the resource bundle, so the path uses Res.get to
		// match it.
		item(remote, Res.get("collaboration.node.other_users"), "Bob Baker", "BobProject", "Plan.txt");
		idle();
	}

	/**
	 * Creates missing parent folders, so a single call can make a project, a document and its
	 * attachment folder.
	 */
	private static void write(String path, String text) throws Exception {
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static String stored(String path) {
		// Reads user 101's copy on the server; null when the file is not there.
		byte[] data = server.readFile("/users/101/" + path);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	private void waitStored(String path, String text) throws Exception {
		FxTestSupport.waitUntil(() -> text.equals(stored(path)), 10_000);
	}

	@Test
	public void loadsServerProjectsAndReloadsLocalOnes() throws Exception {
		// A project created on the server before loading, so the tree lists it as a PROJECT next
		// to the SAMPLE entry.
		new RestProjectServer().sendProject("101", "Own").run();
		load();
		assertEquals(ProjectEntry.EntryType.PROJECT, item(remote, "Own").getValue().getEntryType());
		assertEquals(ProjectEntry.EntryType.SAMPLE, item(remote, "Samples").getValue().getEntryType());
		// After loading there is something to retrieve, so Retrieve All is enabled.
		assertFalse(((Button) pane.lookup("#btnRetrieveAll")).isDisabled());
		// each shown entry has its type's icon
		assertTrue(find(() -> remote.lookupAll(".tree-cell").stream().map(cell -> (TreeCell<?>) cell)
			.filter(cell -> cell.getItem() != null)
			.allMatch(cell -> cell.getGraphic() instanceof ImageView && !((ImageView) cell.getGraphic()).getImage().isError())));

		// The file in own-attach counts as the attachment of own.exdoc; with no server copy the
		// entry is NEW.
		write("Own/own.exdoc", "mine");
		write("Own/own-attach/a.txt", "attached");
		fire("btnReloadLocal");
		ProjectTreeItem doc = item(local, "Own", "own.exdoc");
		assertEquals(1, doc.getValue().getAttaches().size());
		assertEquals(NEW, doc.getValue().getModifiedStatus());

		// the app's project manager command shows the pane with the project asked for selected
		FxTestSupport.startOnFx(() -> ServiceUtil.get(IAppControlService.class).openProjectManager("Own"));
		// The dialog's content is the pane; its local selection must be the project whose name was
		// passed in.
		DialogPane manager = FxTestSupport.awaitDialog(10_000);
		assertEquals("Own", find(() -> ((ProjectCollaborationPane) manager.getContent()).getLocalTree()
			.getSelectionModel().getSelectedItem().getValue().getFilename()));
		FxTestSupport.runFx(() -> ((Button) manager.lookupButton(ButtonType.OK)).fire());
	}

	/**
	 * The children are added in the order Beta, Samples, other users, Alpha, yet read back as
	 * Samples, other users, Alpha, Beta. So the item sorts by type first and then by name, not by
	 * the numeric ids 2, 1, 3.
	 */
	@Test
	public void serverRootListsSamplesThenOtherUsersThenProjectsByName() throws Exception {
		ProjectTreeItem root = new ProjectTreeItem(ProjectEntry.createMessage("loading"), null);
		root.getChildren().add(new ProjectTreeItem(new ProjectEntry(ProjectEntry.EntryType.PROJECT, 2, "Beta", null, null, false), null));
		root.getChildren().add(new ProjectTreeItem(new ProjectEntry(ProjectEntry.EntryType.SAMPLE, 1, "Samples", null, null, false), null));
		root.getChildren().add(new ProjectTreeItem(ProjectEntry.createOtherUsersEntry(), null));
		root.getChildren().add(new ProjectTreeItem(new ProjectEntry(ProjectEntry.EntryType.PROJECT, 3, "Alpha", null, null, false), null));
		assertEquals(List.of("Samples", Res.get("collaboration.node.other_users"), "Alpha", "Beta"),
			root.getChildren().stream().map(i -> i.getValue().getFilename()).collect(Collectors.toList()));
	}

	@Test
	public void createsRenamesAndDeletesProjectsOnBothSides() throws Exception {
		load();
		// A new project is created as a folder in home and selected at once.
		fireAndInput("btnNewProject", "Beta");
		assertTrue(Files.isDirectory(home.resolve("Beta")));
		assertEquals("Beta", FxTestSupport.onFx(() -> local.getSelectionModel().getSelectedItem().getValue().getFilename()));

		write("Beta/doc.exdoc", "text");
		write("Beta/doc-attach/a.txt", "attached");
		fire("btnReloadLocal");
		select(local, item(local, "Beta", "doc.exdoc"));
		// Renaming doc.exdoc to renamed also moves doc-attach to renamed-attach.
		fireAndInput("btnRenameLocal", "renamed");
		assertTrue(Files.exists(home.resolve("Beta/renamed-attach/a.txt")));
		assertFalse(Files.exists(home.resolve("Beta/doc.exdoc")));
		// Renaming in place is checked by polling, because the new folder shows up only after the
		// edit is committed.
		edit(local, item(local, "Beta"), "Beta2");
		FxTestSupport.waitUntil(() -> Files.exists(home.resolve("Beta2/renamed.exdoc")), 10_000);

		select(local, item(local, "Beta2"));
		// Sending a selected project uploads its document and attachment folder.
		fire("btnSend");
		waitStored("Beta2/renamed-attach/a.txt", "attached");
		select(remote, item(remote, "Beta2", "renamed.exdoc"));
		// A server rename moves the attachments too, as the next two checks show.
		fireAndInput("btnRenameServer", "final");
		waitStored("Beta2/final.exdoc", "text");
		waitStored("Beta2/final-attach/a.txt", "attached");
		edit(remote, item(remote, "Beta2"), "Beta3");
		waitStored("Beta3/final.exdoc", "text");

		select(remote, item(remote, "Beta3"));
		// The confirmation names the project; after OK both the stored file and the tree item go
		// away.
		assertTrue(fireAndAnswer("btnDeleteServer", ButtonType.OK).contains("Beta3"));
		FxTestSupport.waitUntil(() -> stored("Beta3/final.exdoc") == null && find(remote, "Beta3") == null, 10_000);

		select(local, item(local, "Beta2"));
		// Cancel leaves the folder in place; the same selection is then deleted with OK.
		assertTrue(fireAndAnswer("btnDeleteLocal", ButtonType.CANCEL).contains("Beta2"));
		assertTrue(Files.exists(home.resolve("Beta2")));
		fireAndAnswer("btnDeleteLocal", ButtonType.OK);
		assertFalse(Files.exists(home.resolve("Beta2")));
		assertNull(find(local, "Beta2"));
	}

	@Test
	public void sendsAndRetrievesEntriesWithAttachmentsAndShowsTheirStatus() throws Exception {
		write("Gamma/g.exdoc", "one");
		write("Gamma/g-attach/a.txt", "attached");
		fire("btnReloadLocal");
		load();
		// The document has no server copy yet; after sending, both trees show it unmodified.
		assertEquals(NEW, item(local, "Gamma", "g.exdoc").getValue().getModifiedStatus());
		select(local, item(local, "Gamma", "g.exdoc"));
		fire("btnSend");
		waitStored("Gamma/g-attach/a.txt", "attached");
		waitStatus(local, NOT_MODIDFIED, "Gamma", "g.exdoc");
		waitStatus(remote, NOT_MODIDFIED, "Gamma", "g.exdoc");

		write("Gamma/g.exdoc", "two");
		// The file is written into user 102's sibling folder; Send All uploads it to /users/102 as
		// well.
		write("../102/ForBob/b.exdoc", "for bob");
		fire("btnReloadLocal");
		waitStatus(local, MODIFIFED, "Gamma", "g.exdoc");
		// A modified document marks its project CHILDREN.
		waitStatus(local, CHILDREN, "Gamma");
		fire("btnSendAll");
		waitStored("Gamma/g.exdoc", "two");
		waitStatus(local, NOT_MODIDFIED, "Gamma", "g.exdoc");
		FxTestSupport.waitUntil(() -> server.readFile("/users/102/ForBob/b.exdoc") != null, 10_000);

		// A local change plus a deleted attachment; retrieving the server copy brings back "two"
		// and the attachment.
		write("Gamma/g.exdoc", "three");
		Files.delete(home.resolve("Gamma/g-attach/a.txt"));
		fire("btnReloadLocal");
		waitStatus(local, MODIFIFED, "Gamma", "g.exdoc");
		// the server tree's reload after Send All ends with the attachment listed
		idle();
		FxTestSupport.waitUntil(() -> find(remote, "Gamma", "g.exdoc") != null && !find(remote, "Gamma", "g.exdoc").getValue().getAttaches().isEmpty(), 10_000);
		select(remote, item(remote, "Gamma", "g.exdoc"));
		fire("btnRetrieve");
		FxTestSupport.waitUntil(() -> Files.exists(home.resolve("Gamma/g-attach/a.txt")), 10_000);
		assertEquals("two", Files.readString(home.resolve("Gamma/g.exdoc")));
		waitStatus(local, NOT_MODIDFIED, "Gamma", "g.exdoc");

		// Once the local copy is deleted, the server entry counts as NEW.
		select(local, item(local, "Gamma"));
		fireAndAnswer("btnDeleteLocal", ButtonType.OK);
		waitStatus(remote, NEW, "Gamma", "g.exdoc");
		fire("btnRetrieveAll");
		// Retrieve All fetches the user's own project, the samples and the other user's project
		// into the 102 folder. The attachment folder of Plan.txt keeps its extension:
		// Plan.txt-attach.
		FxTestSupport.waitUntil(() -> Files.exists(home.resolve("Gamma/g-attach/a.txt"))
			&& Files.exists(home.resolve("Samples/Welcome.txt"))
			&& Files.exists(home.resolveSibling("102/BobProject/Plan.txt-attach/notes.txt")), 10_000);
		waitStatus(local, NOT_MODIDFIED, "Gamma", "g.exdoc");
		// send all leaves the samples alone
		byte[] sample = server.readFile("/users/Samples/Welcome.txt");
		write("Samples/Welcome.txt", "changed");
		write("Gamma/g.exdoc", "four");
		fire("btnReloadLocal");
		fire("btnSendAll");
		idle();
		assertEquals("four", stored("Gamma/g.exdoc"));
		assertArrayEquals(sample, server.readFile("/users/Samples/Welcome.txt"));

		// a file whose upload never completed: the server's 409 is shown and nothing is written
		new RestProjectServer().sendEntry("101/Gamma/broken.exdoc", "broken.exdoc", "0123456789abcdef0123456789abcdef", null, "file").run();
		load();
		select(remote, item(remote, "Gamma", "broken.exdoc"));
		assertTrue(fireAndAnswer("btnRetrieve", ButtonType.OK).contains("409"));
		assertFalse(Files.exists(home.resolve("Gamma/broken.exdoc")));
		select(remote, item(remote, "Gamma", "broken.exdoc"));
		fireAndAnswer("btnDeleteServer", ButtonType.OK);
		FxTestSupport.waitUntil(() -> find(remote, "Gamma", "broken.exdoc") == null, 10_000);
	}

	@Test
	public void showsTheServerRefusingANewEntry() throws Exception {
		write("Theta/t.exdoc", "local");
		fire("btnReloadLocal");
		load();
		// the server got a file of that name after the tree was loaded
		new RestProjectServer().sendEntry("101/Theta/t.exdoc", "t.exdoc", "0123456789abcdef0123456789abcdef", null, "file").run();
		select(local, item(local, "Theta", "t.exdoc"));
		assertTrue(fireAndAnswer("btnSend", ButtonType.OK).contains("Conflict"));
		// the server's file has no content: removed, so that no later retrieve meets it
		load();
		select(remote, item(remote, "Theta", "t.exdoc"));
		fireAndAnswer("btnDeleteServer", ButtonType.OK);
		FxTestSupport.waitUntil(() -> find(remote, "Theta", "t.exdoc") == null, 10_000);
	}

	@Test
	public void cutsCopiesAndPastesOnEachSide() throws Exception {
		write("Delta/d.exdoc", "dee");
		write("Delta/d-attach/a.txt", "attached");
		Files.createDirectories(home.resolve("Epsilon"));
		Files.createDirectories(home.resolve("Eta"));
		fire("btnReloadLocal");

		select(local, item(local, "Delta", "d.exdoc"));
		fire("btnLocalCopy");
		// Clipboard content belongs to one side: a local copy leaves the server paste disabled.
		assertTrue(((Button) pane.lookup("#btnRemotePaste")).isDisabled());
		select(local, item(local, "Delta"));
		fire("btnLocalPaste");
		// Pasting into the same project gives the name the suffix _copy_1, and the attachment
		// folder is renamed to match.
		assertEquals("attached", Files.readString(home.resolve("Delta/d_copy_1-attach/a.txt")));
		select(local, item(local, "Delta", "d_copy_1.exdoc"));
		fire("btnLocalCut");
		select(local, item(local, "Epsilon"));
		fire("btnLocalPaste");
		assertEquals("attached", Files.readString(home.resolve("Epsilon/d_copy_1-attach/a.txt")));
		assertFalse(Files.exists(home.resolve("Delta/d_copy_1.exdoc")));
		item(local, "Epsilon", "d_copy_1.exdoc");

		load();
		// Each project is sent alone, waiting for its server item and for quiet before the next
		// send.
		for (String project : new String[] { "Delta", "Epsilon", "Eta" }) {
			select(local, item(local, project));
			fire("btnSend");
			item(remote, project);
			idle();
		}
		waitStored("Epsilon/d_copy_1-attach/a.txt", "attached");

		select(remote, item(remote, "Delta", "d.exdoc"));
		fire("btnRemoteCopy");
		assertTrue(((Button) pane.lookup("#btnLocalPaste")).isDisabled());
		select(remote, item(remote, "Epsilon"));
		fire("btnRemotePaste");
		waitStored("Epsilon/d-attach/a.txt", "attached");
		item(remote, "Epsilon", "d.exdoc");
		assertEquals("dee", stored("Epsilon/d.exdoc"));
		// A copy leaves the source in place.
		assertTrue(find(remote, "Delta", "d.exdoc") != null);

		// a server file cut takes its attachments along
		select(remote, item(remote, "Epsilon", "d.exdoc"));
		fire("btnRemoteCut");
		select(remote, item(remote, "Eta"));
		fire("btnRemotePaste");
		waitStored("Eta/d-attach/a.txt", "attached");
		// Only d's attachments move; d_copy_1's stay in Epsilon.
		assertNull(stored("Epsilon/d-attach/a.txt"));
		assertEquals("attached", stored("Epsilon/d_copy_1-attach/a.txt"));
		item(remote, "Eta", "d.exdoc");

		select(remote, item(remote, "Epsilon"));
		fire("btnRemoteCut");
		select(remote, item(remote, "Delta"));
		fire("btnRemotePaste");
		// The cut project Epsilon ends at the top level as Epsilon_copy_1, and its old path is
		// gone.
		waitStored("Epsilon_copy_1/d_copy_1-attach/a.txt", "attached");
		assertNull(stored("Epsilon/d_copy_1.exdoc"));
		item(remote, "Epsilon_copy_1", "d_copy_1.exdoc");

		select(remote, item(remote, "Eta"));
		fire("btnRemoteCopy");
		// Pasting a copied project onto another user's node puts the project under that user.
		select(remote, item(remote, Res.get("collaboration.node.other_users"), "Bob Baker"));
		fire("btnRemotePaste");
		item(remote, Res.get("collaboration.node.other_users"), "Bob Baker", "Eta");
		idle();

		// a selected user and its file two levels down: only the user is taken
		ProjectTreeItem bob = item(remote, Res.get("collaboration.node.other_users"), "Bob Baker");
		ProjectTreeItem plan = item(remote, Res.get("collaboration.node.other_users"), "Bob Baker", "BobProject", "Plan.txt");
		select(remote, plan);
		// Selecting the user and then adding the file gives a selection of both.
		FxTestSupport.runFx(() -> {
			remote.getSelectionModel().clearAndSelect(remote.getRow(bob));
			remote.getSelectionModel().select(remote.getRow(plan));
		});
		fire("btnRemoteCopy");
		assertEquals(List.of(bob), ((ProjectEntryCliboardable) InternalClipboard.inst().get()).getProjectTreeItems());
	}

	@Test
	public void selectsTheTwinAndShowsBusyWhileTasksRun() throws Exception {
		ProgressIndicator busy = (ProgressIndicator) pane.lookup("#progressIndicator");
		List<Boolean> shown = new ArrayList<>();
		// Records each change of the busy indicator's visibility, so the check can see that it was
		// shown and then hidden again.
		FxTestSupport.runFx(() -> busy.visibleProperty().addListener((o, was, is) -> shown.add(is)));
		write("Zeta/z.exdoc", "zed");
		fire("btnReloadLocal");
		load();
		assertTrue(find(() -> shown.contains(true) && !busy.isVisible()));

		select(local, item(local, "Zeta", "z.exdoc"));
		fire("btnSend");
		// the server tree's reload after Send ends before the twin is looked up
		idle();
		ProjectTreeItem twin = item(remote, "Zeta", "z.exdoc");
		select(local, item(local, "Zeta"));
		// Selecting the local project selects its server twin.
		FxTestSupport.waitUntil(() -> find(() -> remote.getSelectionModel().getSelectedItem()) == find(remote, "Zeta"), 10_000);
		select(remote, twin);
		// Selecting the server twin selects the local file, and the server selection stays just
		// that item.
		assertEquals(find(local, "Zeta", "z.exdoc"), find(() -> local.getSelectionModel().getSelectedItem()));
		assertEquals(List.of(twin), find(() -> List.copyOf(remote.getSelectionModel().getSelectedItems())));
	}
}
