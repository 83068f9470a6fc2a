/*
 * Shows two trees of projects side by side: local projects on disk and projects on the
 * collaboration server. In each tree the current user's projects hang off the root, and other
 * users' projects sit under a lazily created "other users" node. Every button, context-menu
 * action, inline edit and clipboard operation calls the shared ProjectPresenter singleton for the
 * file or server work. Server calls return observables, and listeners on them patch the server
 * tree when the answer arrives. Matching local and server entries are paired through setOtherEntry
 * by linkEntries, which relies on findEntry to locate an entry by its chain of user, project and
 * filename. Local data loads in the constructor, while server data loads only through
 * loadAllProjects.
 */
package com.oe.common.ui.projects;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.InternalClipboard;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.project.RestProjectServer;
import com.oe.common.project.ServerResponse;
import com.oe.common.services.IAppControlService;
import com.oe.common.services.IConstService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.Forms;
import com.oe.common.util.FileUtil;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakMapChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.collections.FXCollections.unmodifiableObservableMap;

public class ProjectCollaborationPane extends VBox {
    private final static Logger log = LoggerFactory.getLogger(ProjectCollaborationPane.class);
    /**
     * Local tree; its root is the current user's entry and is hidden, so that user's projects
     * appear at top level next to the other-users node.
     */
    @FXML
    private TreeView<ProjectEntry> localTree;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private VBox vBox;
    @FXML
    private AnchorPane rightPane;
    @FXML
    private Button btnReloadLocal;
    @FXML
    private Button btnRetrieve;
    @FXML
    private Button btnSendAll;
    @FXML
    private Button btnRetrieveAll;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane leftPane;
    @FXML
    private Button btnRenameLocal;
    @FXML
    private Button btnRenameServer;
    @FXML
    private Button btnNewProject;
    /**
     * Server tree; its root first holds a prompt message and is shown, then becomes the current
     * user's entry and is hidden once a full load is started.
     */
    @FXML
    private TreeView<ProjectEntry> serverTree;
    @FXML
    private Button btnSend;
    @FXML
    private Button btnLoadAll;
    @FXML
    private Button btnDeleteLocal;
    @FXML
    private Button btnDeleteServer;
    @FXML
    private Button btnLocalCopy;
    @FXML
    private Button btnLocalCut;
    @FXML
    private Button btnLocalPaste;
    @FXML
    private Menu mnuLocalCopy;
    @FXML
    private Menu mnuLocalCut;
    @FXML
    private Menu mnuLocalPaste;
    @FXML
    private Button btnRemoteCopy;
    @FXML
    private Button btnRemoteCut;
    @FXML
    private Button btnRemotePaste;

    /**
     * Shared presenter singleton; the constructor installs a new RestProjectServer into it each
     * time a pane is built.
     */
    private ProjectPresenter presenter;
    /**
     * Cached other-users nodes for each tree, created on first use by the getters below. Whoever
     * rebuilds a tree root must reset the matching field to null, or the getter would return a
     * node still attached to the discarded root.
     */
    private ProjectTreeItem localOtherUsers;
    private ProjectTreeItem serverOtherUsers;
    private IAppControlService appControlService = ServiceUtil.get(IAppControlService.class);
    private final IConstService constService = ServiceUtil.get(IConstService.class);

    /**
     * In select-file mode the constructor shows only the left pane with single selection, and
     * loadLocalProjectData skips hash binding and attachment loading.
     */
    private boolean selectFileMode = false;

    /**
     * Kept in a field because the presenter only receives it wrapped in a WeakMapChangeListener;
     * without this strong reference the listener could be collected and the tooltip would stop
     * updating.
     */
    final MapChangeListener<UUID, String> runningTasksListener;
    /**
     * Path of the local entry being edited inline, captured on edit start and consumed on commit,
     * because the commit event only carries the new name.
     */
    private Path oldPath;
    /**
     * Server-side counterpart of oldPath: the entry's filename before an inline edit begins.
     */
    private String oldServerName;


    /**
     * Order matters here: FXML injection first, then presenter setup, bindings, actions, layout
     * changes for select-file mode and cell factories, and local data last. The server tree stays
     * on its prompt message until loadAllProjects is called.
     */
    public ProjectCollaborationPane(boolean selectFileMode) {
        new FxmlHelper(this, "ProjectCollaborationPane.fxml").root(this).controller(this).load();
        this.selectFileMode = selectFileMode;

        presenter = ProjectPresenter.inst();

        // Replaces the server object of the shared presenter, so every pane built resets it for
        // all users of ProjectPresenter.inst().
        presenter.setServer(new RestProjectServer());

        // The spinner stays visible while the presenter's runningTasks map holds any entry; the
        // binding depends on that map, so it re-evaluates on every put or remove.
        progressIndicator.visibleProperty().bind(createBooleanBinding(() -> (presenter.runningTasks.size() != 0), presenter.runningTasks));
        Tooltip tooltip = new Tooltip();
        progressIndicator.setTooltip(tooltip);
        // On any change the tooltip is rebuilt as the task descriptions joined one per line. The
        // update is posted with Platform.runLater so the tooltip is touched on the FX thread,
        // whichever thread changed the map.
        runningTasksListener = change -> Platform.runLater(() -> tooltip.setText(unmodifiableObservableMap(presenter.runningTasks).values().parallelStream().collect(Collectors.joining("\n"))));
        presenter.runningTasks.addListener(new WeakMapChangeListener<>(runningTasksListener));

        // Placeholder root that prompts the user to load; loadServerData later overwrites its
        // value rather than replacing the item.
        ProjectTreeItem root = new ProjectTreeItem(ProjectEntry.createMessage(Res.get("collaboration.press.load")), presenter);
        serverTree.setRoot(root);
        serverTree.setShowRoot(true);
        serverTree.getStyleClass().add("project-tree");
        serverTree.setEditable(true);

        // First local root; loadLocalData at the end of the constructor replaces it with a fresh
        // one and resets localOtherUsers.
        ProjectTreeItem localRoot = new ProjectTreeItem(ProjectEntry.createUser(presenter.getCurrentUserID(), null, presenter), presenter);
        localTree.setRoot(localRoot);
        localTree.setShowRoot(false);
        localTree.getStyleClass().add("project-tree");
        localTree.setEditable(true);
        getLocalOtherUsersNode();
        // Local delete stays disabled with nothing selected, and for message, other-users and
        // sample entries. It is also disabled for a project named "Drafts", so that project can
        // only lose its files, not be removed.
        btnDeleteLocal.disableProperty().bind(createBooleanBinding(() -> localTree.getSelectionModel().selectedItemProperty().get() == null ||
                localTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.MESSAGE) ||
                localTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.OTHER_USERS) ||
                localTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.SAMPLE) ||
                (localTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) && localTree.getSelectionModel().selectedItemProperty().get().getValue().getFilename().equals("Drafts")), localTree.getSelectionModel().selectedItemProperty()));

        // Same rule for the server tree, minus the "Drafts" exception: a server project called
        // "Drafts" can be deleted.
        btnDeleteServer.disableProperty().bind(createBooleanBinding(() -> serverTree.getSelectionModel().selectedItemProperty().get() == null ||
                        serverTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.MESSAGE) ||
                        serverTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.OTHER_USERS) ||
                        serverTree.getSelectionModel().selectedItemProperty().get().getValue().getEntryType().equals(ProjectEntry.EntryType.SAMPLE),
                serverTree.getSelectionModel().selectedItemProperty()));

        // Rename buttons follow the entry's own mayEdit flag instead of listing entry types.
        btnRenameLocal.disableProperty().bind(createBooleanBinding(() -> (localTree.getSelectionModel().selectedItemProperty().get() == null || !localTree.getSelectionModel().selectedItemProperty().get().getValue().mayEdit())
                , localTree.getSelectionModel().selectedItemProperty()));

        btnRenameServer.disableProperty().bind(createBooleanBinding(() -> (serverTree.getSelectionModel().selectedItemProperty().get() == null || !serverTree.getSelectionModel().selectedItemProperty().get().getValue().mayEdit())
                , serverTree.getSelectionModel().selectedItemProperty()));

        btnRetrieveAll.setTooltip(new Tooltip(Res.get("app.menu.edit.retrieveAll")));
        btnRetrieve.setTooltip(new Tooltip(Res.get("app.menu.edit.retrieveSelected")));
        btnSendAll.setTooltip(new Tooltip(Res.get("app.menu.edit.sendAll")));
        btnSend.setTooltip(new Tooltip(Res.get("app.menu.edit.sendSelected")));
        // Mirrors a single selection into the other tree without scrolling, by finding the same
        // user/project/file path there. Messages are ignored, and once several rows are selected
        // nothing is mirrored, so a multi-selection in one tree does not wipe the other.
        localTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.getValue().getEntryType().equals(ProjectEntry.EntryType.MESSAGE) && localTree.getSelectionModel().getSelectedIndices().size() <= 1) {
                selectEntry(serverTree, (ProjectTreeItem) newValue, false);
            }
        });
        serverTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.getValue().getEntryType().equals(ProjectEntry.EntryType.MESSAGE) && serverTree.getSelectionModel().getSelectedIndices().size() <= 1) {
                selectEntry(localTree, (ProjectTreeItem) newValue, false);
            }
        });

        // Copy needs a project or file selected. The null test comes first, so the entry-type
        // checks never run on an empty selection.
        btnLocalCopy.disableProperty().bind(createBooleanBinding(() -> (localTree.getSelectionModel().getSelectedItem() == null ||
                        (!localTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) &&
                                !localTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)))
                , localTree.getSelectionModel().selectedItemProperty()));

        // Cut adds the "Drafts" exclusion to the copy rule; because of the || short-circuit, the
        // filename is only read when a project or file is selected.
        btnLocalCut.disableProperty().bind(createBooleanBinding(() -> (localTree.getSelectionModel().getSelectedItem() == null ||
                        (!localTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) &&
                                !localTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.FILE))) ||
                        localTree.getSelectionModel().selectedItemProperty().get().getValue().getFilename().equals("Drafts")
                , localTree.getSelectionModel().selectedItemProperty()));

        // Local paste depends only on the clipboard, not on the selection: it is enabled while the
        // clipboard holds project entries marked as local, and it re-evaluates whenever anything
        // new is put in the clipboard.
        btnLocalPaste.disableProperty().bind(createBooleanBinding(() -> !(InternalClipboard.inst().get() instanceof ProjectEntryCliboardable) ||
                        !((ProjectEntryCliboardable) InternalClipboard.inst().get()).isLocal()
                , InternalClipboard.inst().valueProperty()));

        btnRemoteCopy.disableProperty().bind(createBooleanBinding(() -> (serverTree.getSelectionModel().getSelectedItem() == null ||
                        (!serverTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) &&
                                !serverTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)))
                , serverTree.getSelectionModel().selectedItemProperty()));

        btnRemoteCut.disableProperty().bind(createBooleanBinding(() -> (serverTree.getSelectionModel().getSelectedItem() == null ||
                        (!serverTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) &&
                                !serverTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.FILE))) ||
                        serverTree.getSelectionModel().selectedItemProperty().get().getValue().getFilename().equals("Drafts")
                , serverTree.getSelectionModel().selectedItemProperty()));

        // Remote paste enables only for clipboard content marked remote, so entries never cross
        // between the two trees by pasting.
        btnRemotePaste.disableProperty().bind(createBooleanBinding(() -> !(InternalClipboard.inst().get() instanceof ProjectEntryCliboardable) ||
                        !((ProjectEntryCliboardable) InternalClipboard.inst().get()).isRemote()
                , InternalClipboard.inst().valueProperty()));

        createActions();

        // Project entries left in the shared clipboard are dropped, so both paste buttons of a new
        // pane start disabled.
        if (InternalClipboard.inst().get() instanceof ProjectEntryCliboardable)
            InternalClipboard.inst().clear();

        // Select-file mode removes the split pane and puts leftPane directly in the box, with its
        // height tied to the box height.
        if (selectFileMode) {
            vBox.setPrefWidth(600);
            vBox.getChildren().remove(splitPane);
            vBox.getChildren().add(leftPane);
            leftPane.prefHeightProperty().bind(vBox.heightProperty());
        }

        serverTree.setCellFactory(new ProjectTreeViewCellFactory(selectFileMode));
        localTree.setCellFactory(new ProjectTreeViewCellFactory(selectFileMode));

        // Multiple selection is only offered outside select-file mode; the send, retrieve and
        // delete handlers iterate the selection and depend on it.
        serverTree.getSelectionModel().setSelectionMode(selectFileMode ? SelectionMode.SINGLE : SelectionMode.MULTIPLE);
        localTree.getSelectionModel().setSelectionMode(selectFileMode ? SelectionMode.SINGLE : SelectionMode.MULTIPLE);

        loadLocalData();
    }

    /**
     * Only changes the flag, which loadLocalProjectData reads on its next run. The layout, cell
     * factories and selection mode set up by the constructor stay as they were.
     */
    public void setSelectFileMode(boolean selectFileMode) {
        this.selectFileMode = selectFileMode;
    }

    /**
     * Builds the two context menus. Cut, copy and paste are single Action objects shared by both
     * menus, and every action calls a handler with a null event, so those handlers choose the tree
     * from keyboard focus.
     */
    private void createActions() {
        Action actNewProject = new Action(Res.get("dialog.create.project.title"), a -> btnNewProjectClick(null));
        actNewProject.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCodeCombination.CONTROL_DOWN));
        Action actCut = new Action(Res.get("app.menu.edit.cut"), a -> mnuCut(null));
        actCut.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCodeCombination.CONTROL_DOWN));
        // Cut is disabled unless at least one tree both has focus and has a project or file
        // selected. The expression is "local unusable AND server unusable", so it is enough for
        // either side to qualify.
        actCut.disabledProperty().bind(createBooleanBinding(
                () -> (!localTree.isFocused() ||
                        localTree.getSelectionModel().getSelectedItem() == null ||
                        (!localTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) &&
                                !localTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)))
                        &&
                        (!serverTree.isFocused() ||
                                serverTree.getSelectionModel().getSelectedItem() == null ||
                                (!serverTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) &&
                                        !serverTree.getSelectionModel().getSelectedItem().getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)))
                , localTree.focusedProperty(), serverTree.focusedProperty(), localTree.getSelectionModel().selectedItemProperty(), serverTree.getSelectionModel().selectedItemProperty()));
        Action actCopy = new Action(Res.get("app.menu.edit.copy"), a -> mnuCopy(null));
        actCopy.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCodeCombination.CONTROL_DOWN));
        // Copy reuses cut's disabled state, so from the menu the "Drafts" project can be cut,
        // unlike with btnLocalCut.
        actCopy.disabledProperty().bind(actCut.disabledProperty());
        Action actPaste = new Action(Res.get("app.menu.edit.paste"), a -> mnuPaste(null));
        actPaste.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCodeCombination.CONTROL_DOWN));
        // Paste is enabled when the focused tree matches the clipboard side: focused local tree
        // with local content, or focused server tree with remote content.
        actPaste.disabledProperty().bind(createBooleanBinding(
                () -> (!localTree.isFocused() ||
                        !(InternalClipboard.inst().get() instanceof ProjectEntryCliboardable) ||
                        !((ProjectEntryCliboardable) InternalClipboard.inst().get()).isLocal())
                        &&
                        (!serverTree.isFocused() ||
                                !(InternalClipboard.inst().get() instanceof ProjectEntryCliboardable) ||
                                !((ProjectEntryCliboardable) InternalClipboard.inst().get()).isRemote())
                , localTree.focusedProperty(), serverTree.focusedProperty(), InternalClipboard.inst().valueProperty()));
        Action actLocalRename = new Action(Res.get("app.menu.edit.rename.entry"), a -> btnRenameLocalClick(null));
        Action actLocalDelete = new Action(Res.get("app.menu.edit.delete"), a -> btnDeleteLocalClick(null));
        // Menu rename and delete share the buttons' disabled bindings, so both follow the same
        // selection rules.
        actLocalRename.disabledProperty().bind(btnRenameLocal.disabledProperty());
        actLocalDelete.disabledProperty().bind(btnDeleteLocal.disabledProperty());
        ContextMenu localContextMenu = new ContextMenu();
        localContextMenu.getItems().addAll(ActionUtils.createMenuItem(actNewProject),
                ActionUtils.createMenuItem(actCut),
                ActionUtils.createMenuItem(actCopy),
                ActionUtils.createMenuItem(actPaste),
                ActionUtils.createMenuItem(actLocalRename),
                ActionUtils.createMenuItem(actLocalDelete));

        localTree.setContextMenu(localContextMenu);

        // Refresh triggers a full server reload through loadServerData(null, null).
        Action actLoadServerData = new Action(Res.get("collaboration.refresh"), a -> loadAllProjects(null));
        Action actRemoteRename = new Action(Res.get("app.menu.edit.rename.entry"), a -> btnRenameServerClick(null));
        Action actRemoteDelete = new Action(Res.get("app.menu.edit.delete"), a -> btnDeleteServerClick(null));
        actRemoteRename.disabledProperty().bind(btnRenameServer.disabledProperty());
        actRemoteDelete.disabledProperty().bind(btnDeleteServer.disabledProperty());
        ContextMenu serverContextMenu = new ContextMenu();
        serverContextMenu.getItems().addAll(ActionUtils.createMenuItem(actLoadServerData),
                ActionUtils.createMenuItem(actCut),
                ActionUtils.createMenuItem(actCopy),
                ActionUtils.createMenuItem(actPaste),
                ActionUtils.createMenuItem(actRemoteRename),
                ActionUtils.createMenuItem(actRemoteDelete));
        serverTree.setContextMenu(serverContextMenu);
    }

    /**
     * Creates the local other-users node on first call and appends it to whatever the local root
     * is at that moment. loadLocalData nulls the field after installing a new root so the node is
     * recreated there.
     */
    private ProjectTreeItem getLocalOtherUsersNode() {
        if (localOtherUsers == null) {
            localOtherUsers = new ProjectTreeItem(ProjectEntry.createOtherUsersEntry(), presenter);
            localTree.getRoot().getChildren().add(localOtherUsers);
        }
        return localOtherUsers;
    }

    /**
     * Server counterpart; the users-list response handler in loadServerData nulls the field after
     * clearing the root's children.
     */
    private ProjectTreeItem getServerOtherUsersNode() {
        if (serverOtherUsers == null) {
            serverOtherUsers = new ProjectTreeItem(ProjectEntry.createOtherUsersEntry(), presenter);
            serverTree.getRoot().getChildren().add(serverOtherUsers);
        }
        return serverOtherUsers;
    }

    @FXML
    void btnNewProjectClick(ActionEvent event) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setContentText(Res.get("dialog.create.project.content"));
        dialog.setTitle(Res.get("dialog.create.project.title"));

        Forms.installProjectNameFilter(dialog.getEditor());
        // OK is disabled only while the text equals the samples project name exactly; any other
        // filtering comes from Forms.installProjectNameFilter.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(createBooleanBinding(() -> dialog.getEditor().getText().equals(Const.SAMPLES_PROJECT_NAME),
                dialog.getEditor().textProperty()));

        Optional<String> name = dialog.showAndWait();
        if (name.isPresent()) {
            try {
                if (!presenter.createLocalProject(presenter.getCurrentUserID(), name.get())) {
                    Message.info("", Res.get("project.error.directory.exists"));
                    return;
                }

                ProjectTreeItem userNode = findUserNode(localTree, presenter.getCurrentUserID());
                ProjectEntry projectEntry = ProjectEntry.createProject(name.get(), userNode.getValue(), presenter);
                ProjectTreeItem treeItem = new ProjectTreeItem(projectEntry, presenter);
                (userNode).getChildren().add(treeItem);
                // Tree items and ProjectEntry children are kept as two parallel lists throughout
                // this class, so each add or remove is done on both. findEntry reads the tree
                // items, while other code walks the entry children.
                userNode.getValue().getChildren().add(treeItem.getValue());
                selectEntry(localTree, treeItem, true);
            } catch (Exception e) {
                log.error("Error creating project manually", e);
                Message.error(Res.get("message.title.error"), e.toString());
            }
        }
    }


    @FXML
    void localTreeMouseClicked(MouseEvent event) {

    }

    @FXML
    void btnRenameServerClick(ActionEvent event) {
        try {
            ProjectTreeItem selectedItem = (ProjectTreeItem) serverTree.getSelectionModel().getSelectedItem();

            TextInputDialog dialog = new TextInputDialog(FileUtil.extractDocumentName(selectedItem.getValue().getFilename()));
            dialog.getDialogPane().getStylesheets().add("style.css");
            dialog.setContentText(String.format(Res.get("dialog.rename"), selectedItem.getValue().getFilename()));
            dialog.setTitle(Res.get("dialog.rename.title"));

            Forms.installFilenameFilter(dialog.getEditor());

            Optional<String> result = dialog.showAndWait();
            if (result.isPresent() && !result.get().isEmpty()) {
                // Files get the document suffix back. For example, typing "plan" on a file gives
                // "plan" followed by getDocSuffix(), while a project keeps "plan" as typed.
                String newName = selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE) ? result.get() + constService.getDocSuffix() : result.get();
                // The clash check looks only at siblings under the same parent; it reports the
                // conflict itself, so a clash simply skips the rename.
                if (!nameAlreadyExists(selectedItem, newName))
                    renameServerEntry(selectedItem, selectedItem.getValue().getFilename(), newName);
            }

        } catch (Exception e) {
            Message.error(Res.get("collaboration.error.rename"), e.toString());
        }
    }

    @FXML
    void btnRenameLocalClick(ActionEvent event) {

        try {
            ProjectTreeItem selectedItem = (ProjectTreeItem) localTree.getSelectionModel().getSelectedItem();

            if (isSelectedEntryOpenedLocally(localTree, "collaboration.rename.opened")) return;
            TextInputDialog dialog = new TextInputDialog(FileUtil.extractDocumentName(selectedItem.getValue().getFilename()));
            dialog.getDialogPane().getStylesheets().add("style.css");
            dialog.setContentText(String.format(Res.get("dialog.rename"), selectedItem.getValue().getFilename()));
            dialog.setTitle(Res.get("dialog.rename.title"));

            Forms.installFilenameFilter(dialog.getEditor());

            Optional<String> result = dialog.showAndWait();
            if (result.isPresent() && !result.get().isEmpty()) {
                String newName = selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE) ? result.get() + constService.getDocSuffix() : result.get();
                if (!nameAlreadyExists(selectedItem, newName))
                    renameLocalEntry(selectedItem, selectedItem.getValue().getPathToEntry(true), newName);
            }

        } catch (Exception e) {
            Message.error(Res.get("collaboration.error.rename"), e.toString());
        }
    }

    @FXML
    void btnReloadLocalClick(ActionEvent event) {
        loadLocalData();
    }

    @FXML
    void localTreeOnEditStart(TreeView.EditEvent<ProjectEntry> event) {
        if (isSelectedEntryOpenedLocally(localTree, "collaboration.rename.opened")) {
            Platform.runLater(() -> {
                localTree.edit(null);
            });
        }
        // Captured here because the commit event's new value already carries the edited name, so
        // the old path can no longer be derived at commit time.
        oldPath = event.getOldValue().getPathToEntry(true);
    }

    @FXML
    void localTreeOnEditCommit(TreeView.EditEvent<ProjectEntry> event) {
        try {
            renameLocalEntry((ProjectTreeItem) event.getTreeItem(), oldPath, event.getNewValue().getFilename());
        } catch (IOException e) {
            Message.error(Res.get("message.title.error"), e.toString());
        }
    }

    @FXML
    void serverTreeOnEditStart(TreeView.EditEvent<ProjectEntry> event) {
        oldServerName = event.getOldValue().getFilename();
    }

    @FXML
    void serverTreeOnEditCommit(TreeView.EditEvent<ProjectEntry> event) {
        try {
            renameServerEntry((ProjectTreeItem) event.getTreeItem(), oldServerName, event.getNewValue().getFilename());
        } catch (IOException | NotLoggedInException e) {
            Message.error(Res.get("collaboration.error.rename"), e.toString());
        }
    }

    /**
     * Looks for a sibling called newName under the entry's parent. Finding the entry itself does
     * not count, so renaming to its own name passes. On a clash it shows a file or directory
     * message by entry type and returns true. The entry must have a ProjectTreeItem parent.
     */
    public static boolean nameAlreadyExists(ProjectTreeItem entry, String newName) {
        ProjectTreeItem child = ((ProjectTreeItem) entry.getParent()).findChild(newName);
        if (child != null && child != entry) {
            if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE))
                Message.info("", Res.get("dialog.create.document.error.file.exists"));
            else // папка
                Message.info("", Res.get("project.error.directory.exists"));
            return true;
        }
        return false;
    }

    /**
     * The fourth presenter argument is null, whereas the paste code passes a target folder there.
     * After the rename the entry drops its old pairing on both sides and linkEntries pairs it
     * again, together with its children, by looking up the new name in the server tree.
     */
    private void renameLocalEntry(ProjectTreeItem entry, Path oldPath, String newName) throws IOException {
        presenter.renameLocalEntry(entry.getValue(), oldPath, newName, null);
        entry.getValue().setFilename(newName);
        if (entry.getValue().getOtherEntry() != null) entry.getValue().getOtherEntry().setOtherEntry(null);
        entry.getValue().setOtherEntry(null);
        linkEntries(entry);
    }

    /**
     * The presenter's returned observable is not awaited, so the tree shows the new name before
     * the server answers. Re-linking starts from the local counterpart found under the new name,
     * because linkEntries expects a local item.
     */
    private void renameServerEntry(ProjectTreeItem entry, String oldName, String newName) throws IOException, NotLoggedInException {
        presenter.renameServerEntry(entry.getValue(), oldName, newName, null);
        entry.getValue().setFilename(newName);
        if (entry.getValue().getOtherEntry() != null) entry.getValue().getOtherEntry().setOtherEntry(null);
        entry.getValue().setOtherEntry(null);
        findEntry(localTree, entry).ifPresent(this::linkEntries);
    }

    @FXML
    void btnRetrieveClick(ActionEvent event) {

        try {
            if (serverTree.getSelectionModel().getSelectedItem() == null) return;
            for (TreeItem<ProjectEntry> treeItem : filterSelectedItems(serverTree.getSelectionModel().getSelectedItems())) {
                ProjectTreeItem entry = (ProjectTreeItem) treeItem;
                if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.USER)) {
                    for (TreeItem<ProjectEntry> project : entry.getChildren()) {
                        retrieveProject((ProjectTreeItem) project);
                    }
                } else if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) || entry.getValue().getEntryType().equals(ProjectEntry.EntryType.SAMPLE)) {
                    retrieveProject(entry);
                } else if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    retrieveEntry(entry, true, true);
                }
            }

        } catch (Exception e) {
            Message.error(Res.get("collaboration.error.create.local.project"), e.toString());
        }

    }

    /**
     * Sample projects are created under the current user locally, while all other projects go
     * under their owner's id. The child files are then fetched without force, so files whose
     * status is NOT_MODIDFIED are skipped.
     */
    private void retrieveProject(ProjectTreeItem entry) throws Exception {
        ProjectTreeItem treeItem = null;
        String userID = entry.getValue().getEntryType().equals(ProjectEntry.EntryType.SAMPLE) ? presenter.getCurrentUserID() : entry.getValue().getUserID();
        // A true return means the folder was just created, so a new node is added and linked.
        // Otherwise the existing local project node is looked up by path.
        if (presenter.createLocalProject(userID, entry.getValue().getFilename())) {
            ProjectTreeItem userNode = findUserNode(localTree, userID);
            ProjectEntry projectEntry = ProjectEntry.createProject(entry.getValue().getFilename(), userNode.getValue(), presenter);
            treeItem = new ProjectTreeItem(projectEntry, presenter);
            (userNode).getChildren().add(treeItem);
            userNode.getValue().getChildren().add(treeItem.getValue());
            findEntry(localTree, treeItem).ifPresent(e -> linkEntries(e));
        } else if (findEntry(localTree, entry).isPresent())
            treeItem = findEntry(localTree, entry).get();
        if (treeItem != null) {
            selectEntry(localTree, treeItem, true);
            for (TreeItem<ProjectEntry> childItem : entry.getChildren()) {
                retrieveEntry((ProjectTreeItem) childItem, false, false);
            }
        } else
            log.error("Can't find local project though it must exist: " + entry.getValue().getFilename());
    }

    /**
     * Keeps a selected item when it has no grandparent or when neither its parent nor its
     * grandparent is selected. For example, with project P and its file F both selected, F is
     * dropped and P is processed once together with its children. Each item must have a parent, so
     * the tree's root item cannot be in the selection.
     */
    private Iterable<? extends TreeItem<ProjectEntry>> filterSelectedItems(ObservableList<TreeItem<ProjectEntry>> selectedItems) {
        List<TreeItem<ProjectEntry>> res = new ArrayList<>();
        for (TreeItem<ProjectEntry> selectedItem : selectedItems) {
            if (selectedItem.getParent().getParent() != null &&
                    (selectedItem.getParent().getParent() == null ||
                            (selectedItems.contains(selectedItem.getParent()) || selectedItems.contains(selectedItem.getParent().getParent()))
                    )
                    )
                continue;
            res.add(selectedItem);
        }
        return res;
    }

    @FXML
    void btnSendClick(ActionEvent event) {

        if (localTree.getSelectionModel().getSelectedItem() == null) return;
        for (TreeItem<ProjectEntry> entry : filterSelectedItems(localTree.getSelectionModel().getSelectedItems())) {
            if (entry == null) continue;
            if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE) || entry.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) || entry.getValue().getEntryType().equals(ProjectEntry.EntryType.USER)) {
                try {
                    if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.USER)) {
                        findUserNode(serverTree, entry.getValue().getId());
                        for (TreeItem<ProjectEntry> project : entry.getChildren()) {
                            sendProject((ProjectTreeItem) project);
                        }
                    } else if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT)) {
                        sendProject((ProjectTreeItem) entry);
                    } else {
                        sendEntry((ProjectTreeItem) entry, true);
                    }
                } catch (NotLoggedInException e) {
                    Message.error("login.not.logged.in");
                } catch (IOException e) {
                    log.error("Error sending entry", e);
                    Message.error(Res.get("message.title.internal.error"), e.toString());
                }
            }
        }
    }

    @FXML
    void loadAllProjects(ActionEvent event) {
        loadServerData(null, null);
    }

    @FXML
    void btnDeleteLocalClick(ActionEvent event) {
        if (isSelectedEntryOpenedLocally(localTree, "collaboration.delete.opened")) return;
        String entryName;
        if (localTree.getSelectionModel().getSelectedItems().size() > 1) {
            if (!Message.confirm(Res.get("message.title.confirm"), String.format(
                    Res.get("collaboration.confirm.remove.multi"), localTree.getSelectionModel().getSelectedItems().size()))) {
                return;
            }
        } else {
            ProjectTreeItem treeItem = (ProjectTreeItem) localTree.getSelectionModel().getSelectedItem();
            if (treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.MESSAGE) || treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.OTHER_USERS))
                return;
            entryName = treeItem.getValue().getFilename();
            if (!Message.confirm(Res.get("message.title.confirm"),
                    String.format(Res.get("collaboration.confirm.remove." + treeItem.getValue().getEntryType()), entryName))) {
                return;
            }
        }
        try {
            for (TreeItem<ProjectEntry> selectedItem : filterSelectedItems(localTree.getSelectionModel().getSelectedItems())) {
                if (selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) || selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    deleteLocalEntry(selectedItem);
                } else if (selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.USER)) {
                    // Iterates a copy because deleteLocalEntry removes each child from this live
                    // children list.
                    for (TreeItem<ProjectEntry> child : new ArrayList<>(selectedItem.getChildren())) {
                        deleteLocalEntry(child);
                    }
                    deleteLocalEntry(selectedItem);
                }
            }
        } catch (IOException e) {
            Message.error(Res.get("message.title.error"), e.toString());
        }
    }

    /**
     * Projects are removed by their owning user's id, taken from the parent node, plus their name;
     * files go through removeProjectEntry. In both cases the item is then detached from the tree.
     */
    private void deleteLocalEntry(TreeItem<ProjectEntry> selectedItem) throws IOException {
        assert selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) || selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE);

        String entryName;
        entryName = selectedItem.getValue().getFilename();
        if (selectedItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT))
            presenter.removeLocalProject(selectedItem.getParent().getValue().getId(), entryName);
        else
            presenter.removeProjectEntry(selectedItem.getValue());
        removeEntryFromLocalTree(selectedItem);
    }

    private void removeEntryFromLocalTree(TreeItem<ProjectEntry> selectedItem) {
        // The server counterpart must be found before the item is detached, because findEntry
        // walks up the parent chain, which no longer exists afterwards.
        Optional<ProjectTreeItem> entry = findEntry(serverTree, (ProjectTreeItem) selectedItem);
        selectedItem.getParent().getChildren().remove(selectedItem);
        selectedItem.getValue().getParentEntry().getChildren().remove(selectedItem.getValue());
        entry.ifPresent(item -> {
            item.getValue().setOtherEntry(null);
            // Only the counterpart itself and its direct children are unlinked; attachment
            // pairings are left as they were.
            item.getChildren().forEach(c -> c.getValue().setOtherEntry(null));
        });
    }

    @FXML
    void btnDeleteServerClick(ActionEvent event) {
        String entryName;
        if (serverTree.getSelectionModel().getSelectedItems().size() > 1) {
            if (!Message.confirm(Res.get("message.title.confirm"), String.format(
                    Res.get("collaboration.confirm.remove.multi"), serverTree.getSelectionModel().getSelectedItems().size()))) {
                return;
            }
        } else {
            TreeItem<ProjectEntry> treeItem = serverTree.getSelectionModel().getSelectedItem();
            if (treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.MESSAGE) || treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.OTHER_USERS))
                return;
            entryName = treeItem.getValue().getFilename();
            if (!Message.confirm(Res.get("message.title.confirm"),
                    String.format(Res.get("collaboration.confirm.remove." + treeItem.getValue().getEntryType()), entryName))) {
                return;
            }
        }
        for (TreeItem<ProjectEntry> treeItem : filterSelectedItems(serverTree.getSelectionModel().getSelectedItems())) {
            try {
                if (treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.USER)) {
                    for (TreeItem<ProjectEntry> child : new ArrayList<>(treeItem.getChildren())) {
                        removeServerEntry(child, false);
                    }
                } else if (treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) ||
                        treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    removeServerEntry(treeItem, true);
                }
            } catch (NotLoggedInException e) {
                Message.error("login.not.logged.in");
            }
        }
    }

    @FXML
    void btnSendAllClick(ActionEvent event) {

        localTree.getRoot().getChildren().forEach(child -> {
            try {
                ProjectTreeItem entry = (ProjectTreeItem) child;
                if (entry.getValue().getFilename().equals(Const.SAMPLES_PROJECT_NAME)) return;
                if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT)) {
                    sendProject(entry);
                } else {
                    for (TreeItem<ProjectEntry> childItem : entry.getChildren()) {
                        for (TreeItem<ProjectEntry> project : childItem.getChildren())
                            sendProject((ProjectTreeItem) project);
                    }
                }
            } catch (Exception e) {
                Message.error(Res.get("message.title.error"), e.toString());
            }
        });

    }

    @FXML
    void btnRetrieveAllClick(ActionEvent event) {
        serverTree.getRoot().getChildren().forEach(child -> {
            try {
                ProjectTreeItem entry = (ProjectTreeItem) child;
                if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) || entry.getValue().getEntryType().equals(ProjectEntry.EntryType.SAMPLE)) {
                    retrieveProject(entry);
                } else {
                    for (TreeItem<ProjectEntry> childItem : entry.getChildren()) {
                        for (TreeItem<ProjectEntry> project : childItem.getChildren())
                            retrieveProject((ProjectTreeItem) project);
                    }
                }
            } catch (Exception e) {
                Message.error(Res.get("message.title.error"), e.toString());
            }
        });

    }


    /**
     * Removes an entry depth-first: children first, then the attachment folder, each attachment,
     * and finally the entry itself. Each awaited call blocks inside a nested FX event loop until
     * its answer arrives, so removals run one after another while the UI keeps handling events.
     */
    private void removeServerEntry(TreeItem<ProjectEntry> entryTreeItem, boolean select) throws NotLoggedInException {

        for (TreeItem<ProjectEntry> child : new ArrayList<>(entryTreeItem.getChildren())) {
            removeServerEntry(child, false);
        }
        ProjectEntry projectEntry = entryTreeItem.getValue();


        // An empty attach folder id means the file has no attachment folder on the server. This
        // removal is issued without waiting for its answer.
        if (!projectEntry.getAttachFolderId().isEmpty())
            presenter.removeServerEntry(projectEntry.getAttachFolderId(), projectEntry.getFilename());

        // each removal waits for the server answer in a nested event loop
        for (ProjectEntry attach : projectEntry.getAttaches()) {
            // A fresh key object for each loop pairs every enterNestedEventLoop with exactly the
            // exitNestedEventLoop issued by its own listener.
            Object key = new Object();
            presenter.removeServerEntry(attach.getId(), attach.getFilename())
                    .addListener((ChangeListener<ServerResponse>) (observable, oldValue, newValue) -> Toolkit.getToolkit().exitNestedEventLoop(key, null));
            Toolkit.getToolkit().enterNestedEventLoop(key);
        }

        // The entry itself is removed last. Its listener leaves the nested loop only after the
        // tree has been updated, so callers see the item gone when this method returns.
        Object key = new Object();
        presenter.removeServerEntry(projectEntry.getId(), projectEntry.getFilename())
                .addListener(new ChangeListener<ServerResponse>() {
                    @Override
                    public void changed(ObservableValue<? extends ServerResponse> observable, ServerResponse oldValue, ServerResponse newValue) {
                        // The parent is selected while the item is still attached. The item then
                        // leaves the tree whatever the server response holds.
                        if (select) serverTree.getSelectionModel().select(entryTreeItem.getParent());
                        removeServerEntryFromTree(entryTreeItem);
                        Toolkit.getToolkit().exitNestedEventLoop(key, null);
                    }
                });
        Toolkit.getToolkit().enterNestedEventLoop(key);
    }

    /**
     * Looks up the local counterpart before detaching, since findEntry needs the parent chain. The
     * item is removed from both the tree and the entry lists only when it still has a parent, and
     * the local entry's link is then cleared.
     */
    private void removeServerEntryFromTree(TreeItem<ProjectEntry> entryTreeItem) {
        Optional<ProjectTreeItem> entry = findEntry(localTree, (ProjectTreeItem) entryTreeItem);
        if (entryTreeItem.getParent() != null) {
            entryTreeItem.getParent().getChildren().remove(entryTreeItem);
            entryTreeItem.getValue().getParentEntry().getChildren().remove(entryTreeItem.getValue());
        }
        entry.ifPresent(item -> item.getValue().setOtherEntry(null));
    }

    /**
     * A project with no children is created on the server only when its status is NEW, and an
     * empty project with any other status is left alone. Non-empty projects send each file, and
     * errors are reported per file so the remaining files still go.
     */
    private void sendProject(ProjectTreeItem entry) throws NotLoggedInException {
        if (entry.getChildren().isEmpty()) { // local created project
            if (entry.getValue().getModifiedStatus().equals(EntryModifiedStatus.NEW)) {
                presenter.sendProject(entry.getValue().getUserID(), entry.getValue().getFilename()).
                        addListener(new ChangeListener<ServerResponse<String>>() {
                            @Override
                            public void changed(ObservableValue<? extends ServerResponse<String>> observable, ServerResponse<String> oldValue, ServerResponse<String> newValue) {
                                if (newValue.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {

                                    // After a successful create the owning user's server node is
                                    // reloaded, and the project is selected once its file list has
                                    // arrived. findUserNode creates that node when it is missing.
                                    loadServerData(findUserNode(serverTree, entry.getValue().getUserID()), () -> selectEntry(serverTree, entry, true));

                                } else
                                    Message.error(Res.get("message.title.error"), newValue.getResponse().getHeaderString("reason"));
                            }
                        });
            }
        } else {
            for (TreeItem<ProjectEntry> child : entry.getChildren()) {
                try {
                    sendEntry((ProjectTreeItem) child, false);
                } catch (IOException | NotLoggedInException e) {
                    Message.error(Res.get("message.title.error"), e.toString());
                }
            }
        }
    }

    /**
     * Creates the file on the server when the server tree has no counterpart; otherwise it updates
     * the existing server entry by its id. In both cases a non-2xx answer shows the response's
     * "reason" header, and success reloads the surrounding server node.
     */
    private void sendEntry(ProjectTreeItem entry, boolean select) throws IOException, NotLoggedInException {
        Optional<ProjectTreeItem> serverEntry = findEntry(serverTree, entry);
        if (!serverEntry.isPresent()) {
            presenter.sendEntry(entry.getValue())
                    .addListener(new ChangeListener<ServerResponse<String>>() {
                        @Override
                        public void changed(ObservableValue<? extends ServerResponse<String>> observable, ServerResponse<String> oldValue, ServerResponse<String> newValue) {
                            if (!newValue.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                                Message.error(Res.get("message.title.error"), newValue.getResponse().getHeaderString("reason"));
                            } else {

                                reloadServerDataForNode(entry, select);
                            }

                        }
                    });
        } else {
            presenter.updateEntry(serverEntry.get().getValue().getId(), entry.getValue())
                    .addListener(new ChangeListener<ServerResponse<String>>() {
                        @Override
                        public void changed(ObservableValue<? extends ServerResponse<String>> observable, ServerResponse<String> oldValue, ServerResponse<String> newValue) {
                            if (!newValue.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
                                Message.error(Res.get("message.title.error"), newValue.getResponse().getHeaderString("reason"));
                            else {

                                reloadServerDataForNode(entry, select);

                            }

                        }
                    });
        }
    }

    /**
     * Reloads the server counterpart of the local entry's project, or of its user if the project
     * is not on the server yet. For example, a file sent into a project missing from the server
     * tree causes the whole user node to reload. Nothing happens if neither is found.
     */
    private void reloadServerDataForNode(ProjectTreeItem localEntry, boolean select) {

        Optional<ProjectTreeItem> search;
        search = findEntry(serverTree, (ProjectTreeItem) localEntry.getParent());

        if (!search.isPresent()) search = findEntry(serverTree, (ProjectTreeItem) localEntry.getParent().getParent());

        search.ifPresent(s -> loadServerData(s, () -> {
            if (select)
                selectEntry(serverTree, localEntry, true);
        }));
    }

    /**
     * Downloads one server file or attachment. Without force, entries whose status is
     * NOT_MODIDFIED are skipped. A file open in an editor is only overwritten after confirmation,
     * and the open editor is reloaded after the save.
     */
    private void retrieveEntry(ProjectTreeItem serverItem, boolean select, boolean force) throws NotLoggedInException {
        assert serverItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE) ||
                serverItem.getValue().getEntryType().equals(ProjectEntry.EntryType.ATTACH);
        if (!force && serverItem.getValue().getModifiedStatus().equals(EntryModifiedStatus.NOT_MODIDFIED))
            return;

        // A copy built from the server entry is used only to get the local path to test against
        // the open documents.
        ProjectEntry localEntry = new ProjectEntry(serverItem.getValue());
        if (isOpenedLocally(localEntry)) {
            if (!Message.confirm(Res.get("message.title.confirm"), String.format(Res.get("collaboration.confirm.retrieve.header"), localEntry.getFilename()), Res.get("collaboration.confirm.retrieve.content")))
                return;
        }
        presenter.retrieveEntry(serverItem.getValue().getId(), serverItem.getValue().getFilename())
                .addListener(new ChangeListener<ServerResponse<InputStream>>() {
                    @Override
                    public void changed(ObservableValue<? extends ServerResponse<InputStream>> observable, ServerResponse<InputStream> oldValue, ServerResponse<InputStream> newValue) {
                        // Requires exactly status 200 here, whereas the other handlers accept any
                        // 2xx answer.
                        if (newValue.getResponse().getStatus() == Response.Status.OK.getStatusCode()) {
                            try {

                                ProjectEntry newEntry = new ProjectEntry(serverItem.getValue());

                                presenter.saveEntry(newValue.getValue(), newEntry);
                                if (newEntry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                                    Optional<ProjectTreeItem> localEntry = findEntry(localTree, serverItem);
                                    // A newly retrieved file gets a new node under the local
                                    // project, and both entries are linked directly. An existing
                                    // file only has its hash rebound so it is recalculated from
                                    // the new contents.
                                    if (!localEntry.isPresent()) { // такого файла нет локально, нужно еще привязать
                                        Optional<ProjectTreeItem> parentProject = findEntry(localTree, (ProjectTreeItem) serverItem.getParent());
                                        if (parentProject.isPresent()) {
                                            parentProject.get().getChildren().add(new ProjectTreeItem(newEntry, presenter));
                                            parentProject.get().getValue().getChildren().add(newEntry);
                                            newEntry.setOtherEntry(serverItem.getValue());
                                            serverItem.getValue().setOtherEntry(newEntry);
                                        } else {
                                            log.error("Retrieve file error: can't find local project for " + serverItem.getValue().getPathToEntry(false));
                                        }
                                    } else {
                                        localEntry.get().getValue().hashProperty().bind(presenter.calculateEntryHash(localEntry.get().getValue()));
                                    }
                                }
                                // Looked up again because the branch above may just have added the
                                // node. The attachment fetches that follow run in the background,
                                // one listener each.
                                Optional<ProjectTreeItem> localEntry = findEntry(localTree, serverItem);
                                if (localEntry.isPresent()) {
                                    ProjectTreeItem localTreeItem = localEntry.get();
                                    if (select) selectEntry(localTree, localTreeItem, false);
                                    if (localTreeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {

                                        for (ProjectEntry serverAttach : serverItem.getValue().getAttaches()) {
                                            presenter.retrieveEntry(serverAttach.getId(), serverAttach.getFilename())
                                                    .addListener(new ChangeListener<ServerResponse<InputStream>>() {
                                                        @Override
                                                        public void changed(ObservableValue<? extends ServerResponse<InputStream>> observable, ServerResponse<InputStream> oldValue, ServerResponse<InputStream> newValue) {
                                                            if (newValue.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                                                                ProjectEntry localAttach = new ProjectEntry(serverAttach);
                                                                try {
                                                                    presenter.saveEntry(newValue.getValue(), localAttach);
                                                                    ProjectEntry value = localTreeItem.getValue();
                                                                    value.loadAttaches(presenter);
                                                                    // Setting null and then the same object makes the
                                                                    // value property fire a change, so the cell redraws
                                                                    // with the reloaded attachments; setting the same
                                                                    // reference alone would not notify.
                                                                    localTreeItem.setValue(null);
                                                                    localTreeItem.setValue(value);
                                                                    linkEntries(localTreeItem);
                                                                } catch (IOException e1) {
                                                                    log.error("Error retrieving attaches", e1);
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    }

                                    // The document manager is keyed by the local path string; any
                                    // editor open on that path is reloaded from disk.
                                    ClientDocumentId documentId = new ClientDocumentId(localEntry.get().getValue().getPathToEntry(true).toString());
                                    if (DocumentManager.inst().get(documentId).isPresent())
                                        appControlService.reload(documentId);

                                }


                            } catch (IOException | NotLoggedInException e) {
                                log.error("Error loading local data", e);
                                Message.error(Res.get("message.title.error"), Res.get("collaboration.error.retrieve.entry") + ": " + e.getMessage());
                            }
                        } else
                            Message.error(Res.get("message.title.error"), newValue.getResponse().toString());
                    }
                });
    }

    /**
     * Three modes chosen by parent: null rebuilds the whole tree from the users list, a USER node
     * reloads its projects, and a PROJECT node reloads its files. The node shows a loading message
     * until the answer arrives. Each loaded project runs `then` after its file list arrives, so
     * with several projects `then` can run several times.
     */
    private void loadServerData(ProjectTreeItem parent, Runnable then) {

        assert parent == null || parent.getValue().getEntryType().equals(ProjectEntry.EntryType.USER) ||
                parent.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT);
        // A callback is only allowed with a parent; the full reload always passes null for both.
        assert parent != null || then == null;

        final ProjectTreeItem rootNode = parent == null ? (ProjectTreeItem) serverTree.getRoot() : parent;
        ProjectEntry parentValue = parent == null ? ProjectEntry.createUser(presenter.getCurrentUserID(), null, presenter) : parent.getValue();
        String localUserId = presenter.getCurrentUserID();
        rootNode.setValue(ProjectEntry.createMessage(Res.get("collaboration.loading.data")));
        try {
            if (parent == null) { // load users

                {
                    log.info("loadServerData: loading users list");
                    presenter.loadServerProjects(null).addListener(new ChangeListener<ObservableList<JSONObject>>() {
                        @Override
                        public void changed(ObservableValue<? extends ObservableList<JSONObject>> observable, ObservableList<JSONObject> oldValue, ObservableList<JSONObject> newValue) {

                            // If the logged-in user changed while the request was running, the
                            // local tree is rebuilt and the load starts over, because rootNode and
                            // parentValue were built for the previous user.
                            if (!presenter.getCurrentUserID().equals(localUserId)) {
                                loadLocalData();
                                ProjectCollaborationPane.this.loadServerData(parent, then);
                                return;
                            }
                            // The root and its entry list are cleared, and serverOtherUsers is
                            // reset so getServerOtherUsersNode rebuilds it under the cleared root.
                            rootNode.setValue(parentValue);
                            rootNode.getChildren().clear();
                            rootNode.getValue().getChildren().clear();
                            serverOtherUsers = null;
                            newValue.forEach(user ->
                            {
                                // In each users-list item the "filename" key holds the user id.
                                // The samples name produces a SAMPLE node that is loaded directly
                                // as a project.
                                String userID = user.getString("filename");
                                if (userID.equals(Const.SAMPLES_PROJECT_NAME)) {
                                    ProjectTreeItem node = new ProjectTreeItem(
                                            new ProjectEntry(user, ProjectEntry.EntryType.SAMPLE, parentValue), presenter);
                                    rootNode.getChildren().add(node);
                                    rootNode.getValue().getChildren().add(node.getValue());
                                    loadProject(node, then);
                                } else {
                                    String userName = presenter.getUserName(userID);
                                    ProjectTreeItem userNode;
                                    // The current user's projects go straight under the root;
                                    // other users get a node below the other-users node, looked up
                                    // by display name and created if missing.
                                    if (userID.equals(presenter.getCurrentUserID())) {
                                        userNode = rootNode;
                                    } else {
                                        ProjectTreeItem child = getServerOtherUsersNode().findChild(userName);
                                        if (child == null) {
                                            userNode = new ProjectTreeItem(ProjectEntry.createUser(
                                                    userID, getServerOtherUsersNode().getValue(), presenter), presenter);
                                            getServerOtherUsersNode().getChildren().add(userNode);
                                            getServerOtherUsersNode().getValue().getChildren().add(userNode.getValue());
                                        } else userNode = child;

                                    }
                                    loadServerData(userNode, then);
                                }

                            });

                        }
                    });
                    // These statements run as soon as the request is sent, not when it answers.
                    // Send is then disabled for no selection, for the samples project and for
                    // items directly inside it, and send-all and both retrieve buttons are
                    // enabled.
                    serverTree.setShowRoot(false);
                    btnSend.disableProperty().bind(createBooleanBinding(() -> localTree.getSelectionModel().getSelectedItem() == null ||
                                    localTree.getSelectionModel().getSelectedItem().getValue().getFilename().equals(Const.SAMPLES_PROJECT_NAME) ||
                                    localTree.getSelectionModel().getSelectedItem().getParent() != null && localTree.getSelectionModel()
                                            .getSelectedItem().getParent().getValue().getFilename().equals(Const.SAMPLES_PROJECT_NAME), localTree.getSelectionModel().selectedItemProperty())
                    );

                    btnSendAll.setDisable(false);
                    btnRetrieve.setDisable(false);
                    btnRetrieveAll.setDisable(false);

                }
            } else if (parentValue.getEntryType().equals(ProjectEntry.EntryType.USER)) { // Если список загружается по выбору пользователя
                {
                    log.info("loadServerData: loading user " + parentValue.getId() + ", " + parentValue.getFilename());
                    presenter.loadServerProjects(parentValue.getId()).addListener(new ChangeListener<ObservableList<JSONObject>>() {
                        @Override
                        public void changed(ObservableValue<? extends ObservableList<JSONObject>> observable, ObservableList<JSONObject> oldValue, ObservableList<JSONObject> newValue) {
                            rootNode.setValue(parentValue);
                            // The user node's local counterpart is linked as soon as the answer
                            // arrives, before the project list is rebuilt.
                            findEntry(localTree, rootNode).ifPresent(e -> linkEntries(e));


                            // Only PROJECT children are dropped, so on the root the other-users
                            // node and the samples node survive a user reload.
                            rootNode.getChildren().removeIf(child -> (child.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT)));
                            rootNode.getValue().getChildren().removeIf(child -> child.getEntryType().equals(ProjectEntry.EntryType.PROJECT));

                            List<JSONObject> projectsJson = newValue;
                            projectsJson.forEach(json -> {
                                if (json != null) {

                                    ProjectTreeItem project = new ProjectTreeItem(new ProjectEntry(json, ProjectEntry.EntryType.PROJECT, parentValue), presenter);
                                    rootNode.getChildren().add(project);
                                    rootNode.getValue().getChildren().add(project.getValue());
                                    loadServerData(project, then);
                                }
                            });

                        }
                    });
                }
            } else if (parentValue.getEntryType().equals(ProjectEntry.EntryType.PROJECT)) {
                // The parent's value is restored over the loading message before its file list is
                // requested.
                rootNode.setValue(parentValue);
                log.info("loadServerData: loading project " + parentValue.getId() + ", " + parentValue.getFilename());
                loadProject(rootNode, then);
            }
        } catch (NotLoggedInException e) {
            // Without a login the server root shows a message and nothing is requested.
            serverTree.getRoot().setValue(ProjectEntry.createMessage(Res.get("login.not.logged.in")));
        }
    }

    /**
     * Expects a local tree item and pairs it with the server entry at the same path; attachments
     * are paired by filename. Without a counterpart, both sides' existing link is cleared. The
     * call recurses into all children, and a null argument relinks every top-level local node.
     */
    private void linkEntries(ProjectTreeItem entry) {
        if (entry == null) {
            localTree.getRoot().getChildren().forEach(child -> linkEntries((ProjectTreeItem) child));
        } else {
            ProjectEntry localEntry = entry.getValue();
            Optional<ProjectTreeItem> serverEntry = findEntry(serverTree, entry);
            if (serverEntry.isPresent()) {
                ProjectTreeItem other = serverEntry.get();
                localEntry.setOtherEntry(other.getValue());
                other.getValue().setOtherEntry(localEntry);
                // Для всех вложений найти во 2м эдиторе и прилинковать
                localEntry.getAttaches().forEach(attach -> {
                    other.getValue().getAttaches().stream().filter(o -> o.getFilename().equals(attach.getFilename())).findFirst().ifPresent(o -> {
                        attach.setOtherEntry(o);
                        o.setOtherEntry(attach);
                    });
                });
            } else {
                if (entry.getValue().getOtherEntry() != null) entry.getValue().getOtherEntry().setOtherEntry(null);
                entry.getValue().setOtherEntry(null);
            }
            entry.getChildren().forEach(child -> {
                linkEntries((ProjectTreeItem) child);
            });
        }
    }

    /**
     * Links the project's local counterpart first, then requests its file list. The children are
     * rebuilt from the answer, and each file's attachments are requested separately.
     */
    private void loadProject(ProjectTreeItem project, Runnable then) {
        try {

            findEntry(localTree, project).ifPresent(e -> linkEntries(e));

            presenter.retrieveEntries(project.getValue().getUserID(), project.getValue().getFilename())
                    .addListener(new ChangeListener<ServerResponse<List<JSONObject>>>() {
                        @Override
                        public void changed(ObservableValue<? extends ServerResponse<List<JSONObject>>> observable, ServerResponse<List<JSONObject>> oldValue, ServerResponse<List<JSONObject>> newValue) {
                            project.getChildren().clear();
                            project.getValue().getChildren().clear();

                            // The children were already cleared above, so the list is only empty
                            // if this assertion holds and the answer has no files.
                            assert newValue != null && newValue.getValue() != null;

                            newValue.getValue().forEach(json -> {
                                ProjectEntry fileEntry = new ProjectEntry(json, ProjectEntry.EntryType.FILE, project.getValue());

                                ProjectTreeItem fileItem = new ProjectTreeItem(
                                        fileEntry, presenter);
                                project.getChildren().add(fileItem);
                                project.getValue().getChildren().add(fileItem.getValue());

                                try {
                                    presenter.retrieveAttaches(fileEntry).addListener(new ChangeListener<ServerResponse<List<JSONObject>>>() {
                                        @Override
                                        public void changed(ObservableValue<? extends ServerResponse<List<JSONObject>>> observable, ServerResponse<List<JSONObject>> oldValue, ServerResponse<List<JSONObject>> newValue) {
                                            if (newValue.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL) && newValue.getValue() != null) {
                                                for (JSONObject jsonObject : newValue.getValue()) {
                                                    // A "directory" item gives the file its attachment
                                                    // folder id, its integer id turned into a string,
                                                    // which removeServerEntry later uses. Any other item
                                                    // becomes an attachment.
                                                    if (jsonObject.getString("file_type").equals("directory"))
                                                        fileEntry.setAttachFolderId(String.valueOf(jsonObject.getInt("id")));
                                                    else
                                                        fileEntry.getAttaches().add(new ProjectEntry(jsonObject, ProjectEntry.EntryType.ATTACH, fileEntry));
                                                }
                                                // Relinked once the attachments are known, so
                                                // linkEntries can pair them by filename with the
                                                // local attachments.
                                                findEntry(localTree, fileItem).ifPresent(e -> linkEntries(e));
                                            } else
                                                log.error("Error: unsuccessful loading attaches: " + newValue.getResponse());
                                        }
                                    });

                                } catch (Exception e) {
                                    log.error("Error loading attaches", e);
                                }
                            });
                            // Runs after the file nodes are built but before their attachment
                            // requests answer.
                            if (then != null) then.run();
                        }

                    });
        } catch (NotLoggedInException e) {
            log.error("Exception getting project contents", e);
        }
    }

    /**
     * Rebuilds the local tree from the presenter's map of user id to project names. The current
     * user's projects go on the root, and other users get nodes under the other-users node.
     * Everything is linked against the server tree at the end.
     */
    private void loadLocalData() {
        try {

            ProjectTreeItem localRoot = new ProjectTreeItem(ProjectEntry.createUser(presenter.getCurrentUserID(), null, presenter), presenter);
            localTree.setRoot(localRoot);
            localOtherUsers = null;

            for (Map.Entry<String, List<String>> entry : presenter.loadLocalProjects().entrySet()) {
                String userID = entry.getKey();
                String userName = presenter.getUserName(userID);
                ProjectTreeItem parent;

                if (userID.equals(presenter.getCurrentUserID())) {
                    parent = (ProjectTreeItem) localTree.getRoot();
                } else {
                    // Other users are matched by the name getUserName returns, the same key
                    // findEntry and findUserNode use, so a second map entry for the same user
                    // reuses the node.
                    parent = getLocalOtherUsersNode().findChild(userName);
                    if (parent == null) {
                        parent = new ProjectTreeItem(ProjectEntry.createUser(userID, getLocalOtherUsersNode().getValue(), presenter), presenter);
                        getLocalOtherUsersNode().getChildren().add(parent);
                        getLocalOtherUsersNode().getValue().getChildren().add(parent.getValue());
                    }
                }

                for (String project : entry.getValue()) {
                    loadLocalProject(userID, parent, project);
                }
            }

            linkEntries(null);
        } catch (Exception e) {
            log.error("Error loading local data", e);
            Message.error(Res.get("message.title.error"), Res.get("collaboration.error.retrieve.entry") + ": " + e.getMessage());
        }
    }

    /**
     * Adds a project node under the given user node and fills it from disk; the userID argument
     * itself is not used.
     */
    private void loadLocalProject(String userID, ProjectTreeItem parent, String projectName) throws Exception {
        ProjectEntry projectEntry = ProjectEntry.createProject(projectName, parent.getValue(), presenter);
        ProjectTreeItem projectTreeItem = new ProjectTreeItem(projectEntry, presenter);
        parent.getChildren().add(projectTreeItem);
        parent.getValue().getChildren().add(projectTreeItem.getValue());
        loadLocalProjectData(projectTreeItem);
    }

    /**
     * Sorts the files the presenter lists for a project. Files lying directly in the project
     * folder become FILE entries, files in a document's attachment folder become its attachments,
     * and anything left over is shown with a warning. Existing children are cleared first, so the
     * method can also refresh a project.
     */
    private void loadLocalProjectData(ProjectTreeItem projectTreeItem) throws Exception {
        projectTreeItem.getChildren().clear();
        projectTreeItem.getValue().getChildren().clear();
        List<File> files = presenter.loadLocalProject(projectTreeItem.getValue().getUserID(), projectTreeItem.getValue().getFilename());
        // Iterates a copy because matched files are removed from the list, and what remains at the
        // end is treated as unexpected content.
        for (File file : new ArrayList<>(files)) {
            if (file.toPath().getParent().equals(projectTreeItem.getValue().getPathToEntry(true))) {
                ProjectEntry fileEntry = new ProjectEntry(file.toPath(), ProjectEntry.EntryType.FILE, projectTreeItem.getValue());
                // Hashes are skipped in select-file mode, where only the choice of a file matters.
                if (!selectFileMode)
                    fileEntry.hashProperty().bind(presenter.calculateEntryHash(fileEntry));

                ProjectTreeItem fileItem = new ProjectTreeItem(fileEntry, presenter);
                projectTreeItem.getChildren().add(fileItem);
                projectTreeItem.getValue().getChildren().add(fileItem.getValue());

                files.remove(file);

                files.removeIf(f -> {
                    // In select-file mode every remaining file is discarded here, so no
                    // attachments are loaded and no leftovers get reported.
                    if (selectFileMode) return true;
                    // Any file whose parent folder equals this document's attachment path becomes
                    // one of its attachments.
                    if (fileItem.getValue().getAttachesPath(true).equals(f.toPath().getParent().toString())) {
                        ProjectEntry attachEntry = new ProjectEntry(f.toPath(), ProjectEntry.EntryType.ATTACH, fileItem.getValue());
                        attachEntry.hashProperty().bind(presenter.calculateEntryHash(attachEntry));
                        fileEntry.getAttaches().add(attachEntry);
                        return true;
                    } else return false;
                });

                linkEntries(fileItem);
            }
        }

        // Leftovers are neither direct project files nor attachments of a listed document. They
        // still appear as FILE nodes, but only in the tree lists and without hash binding.
        files.forEach(file -> {
            log.warn("Unexpected content in project's files: " + file.getPath());
            ProjectEntry pe = new ProjectEntry(file.toPath(), ProjectEntry.EntryType.FILE, projectTreeItem.getValue());
            projectTreeItem.getChildren().add(new ProjectTreeItem(pe, presenter));
            projectTreeItem.getValue().getChildren().add(pe);
        });

    }

    /**
     * The entry may belong to either tree; its counterpart at the same path is found in the target
     * tree. clearAndSelect by row then drops any multi-selection. Returns false, selecting
     * nothing, when no counterpart exists or entry is null.
     */
    private boolean selectEntry(TreeView<ProjectEntry> tree, ProjectTreeItem entry, boolean scroll) {
        Optional<ProjectTreeItem> item = findEntry(tree, entry);
        if (item.isPresent()) {
            tree.getSelectionModel().select(item.get());
            tree.getSelectionModel().clearAndSelect(tree.getRow(item.get()));
            if (scroll) tree.scrollTo(tree.getRow(item.get()));
            return true;
        } else return false;
    }

    /**
     * Resolves an entry by structure rather than identity. The other-users node maps to that
     * tree's cached node, a user to the root or to a child of the other-users node by display
     * name, and anything else to a child, by filename, of its resolved parent. For example, file
     * "a" in the current user's project "P" resolves to root, then child "P", then child "a".
     */
    private Optional<ProjectTreeItem> findEntry(TreeView<ProjectEntry> tree, ProjectTreeItem entry) {
        if (entry == null)
            return Optional.empty();
        if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.OTHER_USERS))
            if (tree == localTree) return Optional.ofNullable(localOtherUsers);
            else return Optional.ofNullable(serverOtherUsers);
        else if (entry.getValue().getEntryType().equals(ProjectEntry.EntryType.USER)) {
            if (entry.getValue().getId().equals(presenter.getCurrentUserID())) return Optional.of((ProjectTreeItem) tree.getRoot());
            ProjectTreeItem otherUsersNode = (tree == localTree) ? localOtherUsers : serverOtherUsers;
            if (otherUsersNode == null) return Optional.empty();
            return Optional.ofNullable(otherUsersNode.findChild(presenter.getUserName(entry.getValue().getId())));
        } else {
            Optional<ProjectTreeItem> item = findEntry(tree, (ProjectTreeItem) entry.getParent());
            if (item.isPresent())
                return Optional.ofNullable(item.get().findChild(entry.getValue().getFilename()));
            else
                return Optional.empty();
        }
    }

    /**
     * Returns the current user's root, or another user's node, which is created and linked on the
     * fly. Creating it also creates the other-users node when needed.
     */
    private ProjectTreeItem findUserNode(TreeView<ProjectEntry> tree, String userID) {
        if (userID.equals(presenter.getCurrentUserID())) return (ProjectTreeItem) tree.getRoot();
        ProjectTreeItem otherUsersNode = (tree == localTree) ? getLocalOtherUsersNode() : getServerOtherUsersNode();
        ProjectTreeItem child = otherUsersNode.findChild(presenter.getUserName(userID));
        if (child == null) {
            child = new ProjectTreeItem(ProjectEntry.createUser(userID, otherUsersNode.getValue(), presenter), presenter);
            otherUsersNode.getChildren().add(child);
            otherUsersNode.getValue().getChildren().add(child.getValue());

            if (tree == localTree) linkEntries(child);
            else findEntry(localTree, child).ifPresent(e -> linkEntries(e));
        }
        return child;
    }


    @FXML
    void mnuCut(ActionEvent event) {
        boolean isLocal;

        if (event != null)
            isLocal = event.getSource().equals(btnLocalCut);
        else
            isLocal = localTree.isFocused();
        TreeView tree = isLocal ? localTree : serverTree;
        if (isLocal && isSelectedEntryOpenedLocally(tree, "collaboration.delete.opened")) return;
        // The clipboard gets the selection as it is now, tagged with its side; the paste handlers
        // later read the items back through getProjectTreeItems.
        InternalClipboard.inst().set(new ProjectEntryCliboardable(this, tree.getSelectionModel().getSelectedItems(), isLocal));
        InternalClipboard.inst().setWantCut(true);
    }

    @FXML
    void mnuCopy(ActionEvent event) {
        boolean isLocal;
        if (event != null)
            isLocal = event.getSource().equals(btnLocalCopy);
        else
            isLocal = localTree.isFocused();
        TreeView tree = isLocal ? localTree : serverTree;
        InternalClipboard.inst().set(new ProjectEntryCliboardable(this, tree.getSelectionModel().getSelectedItems(), isLocal));
        InternalClipboard.inst().setWantCut(false);
    }

    // TODO эта функция несколько запутана
    @FXML
    void mnuPaste(ActionEvent event) {
        // Local clipboard content is pasted when the local tree has focus or the local paste
        // button fired; remote content is handled the same way for the server tree. Other
        // combinations do nothing.
        if (InternalClipboard.inst().get() instanceof ProjectEntryCliboardable) {
            if (((ProjectEntryCliboardable) InternalClipboard.inst().get()).isLocal() && localTree.isFocused() ||
                    ((ProjectEntryCliboardable) InternalClipboard.inst().get()).isLocal() && event.getSource() == btnLocalPaste) {
                // paste local
                pasteLocalEntries();
            } else if (((ProjectEntryCliboardable) InternalClipboard.inst().get()).isRemote() && serverTree.isFocused() ||
                    ((ProjectEntryCliboardable) InternalClipboard.inst().get()).isRemote() && event.getSource() == btnRemotePaste) {
                // paste remote
                pasteRemoteEntries();
            }
        }
    }

    /**
     * The target is the current local selection. Each clipboard item is resolved against it
     * separately, and only files and projects are pasted.
     */
    private void pasteLocalEntries() {
        ((ProjectEntryCliboardable) InternalClipboard.inst().get()).getProjectTreeItems().forEach(treeItem -> {
            ProjectTreeItem targetTreeItem = (ProjectTreeItem) localTree.getSelectionModel().getSelectedItem();
            if (treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                pasteLocalFile(treeItem, targetTreeItem);
            } else if (treeItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT)) {
                pasteLocalProject(treeItem, targetTreeItem);
            }
        });
    }

    /**
     * Appends "_copy_N", counting from 1, until no sibling has the name. A document suffix stays
     * at the end: "plan" plus suffix becomes "plan_copy_1" plus suffix, then "plan_copy_2" plus
     * suffix. The result is then cut to the file or project name limit, keeping its rightmost
     * characters, so the suffix survives and the start is dropped.
     */
    private String checkForDuplicateNameInTarget(ProjectTreeItem itemToPaste, ProjectTreeItem targetItem) {
        String newName = itemToPaste.getValue().getFilename();

        int i = 1;

        while (targetItem.findChild(newName) != null) {
            if (!itemToPaste.getValue().getFilename().endsWith(constService.getDocSuffix()))
                newName = itemToPaste.getValue().getFilename() + "_copy_" + (i++);
            else
                newName = StringUtils.removeEnd(itemToPaste.getValue().getFilename(), constService.getDocSuffix()) + "_copy_" + (i++) + constService.getDocSuffix();
        }
        int max = itemToPaste.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE) ? Const.MAX_FILENAME_LENGTH : Const.MAX_PROJNAME_LENGTH;
        if (newName.length() > max) newName = StringUtils.right(newName, max);
        return newName;
    }

    /**
     * A file lands in the selected project, or in the project of a selected file. A project lands
     * under the selected user, the user of a selected project, or the user of a selected file.
     * Without a fitting target an error is shown and null returned; other item types return null
     * silently.
     */
    private ProjectTreeItem findTarget(ProjectTreeItem itemToPaste, ProjectTreeItem targetItem) {

        ProjectTreeItem result = null;
        if (itemToPaste.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE)) {
            if (targetItem != null && targetItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE))
                result = (ProjectTreeItem) targetItem.getParent();
            else if (targetItem != null && targetItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT))
                result = targetItem;
            else
                Message.error("collaboration.paste.file.noproject");
        } else if (itemToPaste.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT)) {
            //todo если собираемся вставить локальный проект на сервер?
            if (targetItem != null && targetItem.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE))
                result = (ProjectTreeItem) targetItem.getParent().getParent();
            else if (targetItem != null && targetItem.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT))
                result = (ProjectTreeItem) targetItem.getParent();
            else if (targetItem != null && targetItem.getValue().getEntryType().equals(ProjectEntry.EntryType.USER))
                result = targetItem;
            else
                Message.error("collaboration.paste.file.nouser");
        }
        return result;
    }

    /**
     * A cut moves the file through renameLocalEntry with the target folder and removes the old
     * node. A copy goes through copyLocalFileEntry. Either way the target project is reloaded from
     * disk, and the child named like the source file is selected.
     */
    private void pasteLocalFile(ProjectTreeItem itemToPaste, ProjectTreeItem targetItem) {
        ProjectTreeItem targetProject = findTarget(itemToPaste, targetItem);
        if (targetProject == null) return;

        try {
            String newName = checkForDuplicateNameInTarget(itemToPaste, targetProject);

            if (InternalClipboard.inst().isWantCut()) {
                presenter.renameLocalEntry(
                        itemToPaste.getValue(), itemToPaste.getValue().getPathToEntry(true), newName, targetProject.getValue().getPathToEntry(true));
                removeEntryFromLocalTree(itemToPaste);
                loadLocalProjectData(targetProject);
                selectEntry(localTree, targetProject.findChild(itemToPaste.getValue().getFilename()), true);
            } else {
                presenter.copyLocalFileEntry(itemToPaste.getValue(), itemToPaste.getValue().getPathToEntry(true), newName, targetProject.getValue().getPathToEntry(true));
                loadLocalProjectData(targetProject);
                selectEntry(localTree, targetProject.findChild(itemToPaste.getValue().getFilename()), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Message.error(Res.get("message.title.error"), e.toString());
        }
    }

    /**
     * Same flow for projects: the project folder is moved or copied under the target user, then a
     * node named newName is added and filled from disk.
     */
    private void pasteLocalProject(ProjectTreeItem projectToPaste, ProjectTreeItem targetItem) {
        ProjectTreeItem targetUser = findTarget(projectToPaste, targetItem);
        if (targetUser == null) return;
        try {
            String newName = checkForDuplicateNameInTarget(projectToPaste, targetUser);
            if (InternalClipboard.inst().isWantCut()) {
                presenter.renameLocalEntry(
                        projectToPaste.getValue(), projectToPaste.getValue().getPathToEntry(true), newName, targetUser.getValue().getPathToEntry(true));
                removeEntryFromLocalTree(projectToPaste);
                loadLocalProject(targetUser.getValue().getUserID(), targetUser, newName);
                selectEntry(localTree, targetUser.findChild(projectToPaste.getValue().getFilename()), true);
            } else {
                presenter.copyLocalProjectEntry(projectToPaste.getValue(), newName, targetUser.getValue().getPathToEntry(true));
                loadLocalProject(targetUser.getValue().getUserID(), targetUser, newName);
                selectEntry(localTree, targetUser.findChild(projectToPaste.getValue().getFilename()), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Message.error(Res.get("message.title.error"), e.toString());
        }
    }

    /**
     * Server paste; like the local case, each item is resolved against the current server
     * selection.
     */
    private void pasteRemoteEntries() {
        ((ProjectEntryCliboardable) InternalClipboard.inst().get()).getProjectTreeItems().forEach(treeItem -> {
            ProjectTreeItem targetTreeItem = (ProjectTreeItem) serverTree.getSelectionModel().getSelectedItem();

            pasteServerEntry(treeItem, targetTreeItem);
        });

    }

    /**
     * The server target is passed as its path string, built with false unlike the local paths. On
     * the answer, whatever it holds, a cut also removes the source node, and then the target is
     * reloaded and the child named like the source is selected.
     */
    private void pasteServerEntry(ProjectTreeItem itemToPaste, ProjectTreeItem targetItem) {
        ProjectTreeItem targetTreeItem = findTarget(itemToPaste, targetItem);
        if (targetTreeItem == null) return;
        try {
            String newName = checkForDuplicateNameInTarget(itemToPaste, targetTreeItem);
            if (InternalClipboard.inst().isWantCut()) {
                presenter.renameServerEntry(
                        itemToPaste.getValue(), itemToPaste.getValue().getFilename(), newName, targetTreeItem.getValue().getPathToEntry(false).toString())
                        .addListener(new ChangeListener<ServerResponse<String>>() {
                            @Override
                            public void changed(ObservableValue<? extends ServerResponse<String>> observable, ServerResponse<String> oldValue, ServerResponse<String> newValue) {
                                removeServerEntryFromTree(itemToPaste);
                                loadServerData(targetTreeItem, () -> {
                                    selectEntry(serverTree, targetTreeItem.findChild(itemToPaste.getValue().getFilename()), true);
                                });
                            }
                        });
            } else {
                presenter.copyServerEntry(itemToPaste.getValue(), newName, targetTreeItem.getValue().getPathToEntry(false).toString())
                        .addListener(new ChangeListener<ServerResponse<String>>() {
                            @Override
                            public void changed(ObservableValue<? extends ServerResponse<String>> observable, ServerResponse<String> oldValue, ServerResponse<String> newValue) {
                                loadServerData(targetTreeItem, () -> {
                                    selectEntry(serverTree, targetTreeItem.findChild(itemToPaste.getValue().getFilename()), true);
                                });
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
            Message.error(Res.get("message.title.error"), e.toString());
        }
    }

    /**
     * True when an editor is open on the entry's full local path.
     */
    private boolean isOpenedLocally(ProjectEntry localEntry) {
        return DocumentManager.inst().get(new ClientDocumentId(localEntry.getPathToEntry(true).toString())).isPresent();
    }


    /**
     * Checks only the direct children, which for a project means its files; it returns the first
     * open one.
     */
    private Optional<String> findOpenedFile(ProjectEntry projectEntry) {
        for (ProjectEntry child : projectEntry.getChildren()) {
            if (isOpenedLocally(child)) {
                return Optional.of(child.getFilename());
            }
        }
        return Optional.empty();
    }

    /**
     * Stops at the first selected file that is open, or the first project holding an open file,
     * and names it in an info message formatted from the given resource key. Returns true in that
     * case so the caller aborts; user nodes are not checked.
     */
    private boolean isSelectedEntryOpenedLocally(TreeView tree, String i18key) {
        for (Object o : tree.getSelectionModel().getSelectedItems()) {
            ProjectTreeItem item = (ProjectTreeItem) o;
            if (item.getValue() != null && item.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE) && isOpenedLocally(item.getValue())) {
                Message.info("Info", String.format(Res.get(i18key), item.getValue().getFilename()));
                return true;
            }
            Optional<String> fileName;
            if (item.getValue().getEntryType().equals(ProjectEntry.EntryType.PROJECT) && (fileName = findOpenedFile(item.getValue())).isPresent()) {
                Message.info("Info", String.format(Res.get(i18key), fileName.get()));
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the name up only among the local root's children, that is the current user's projects,
     * then selects, scrolls to and expands that project.
     */
    public void selectProject(String name) {
        ProjectTreeItem child = ((ProjectTreeItem) localTree.getRoot()).findChild(name);
        selectEntry(localTree, child, true);
        child.setExpanded(true);
    }

    public TreeView<ProjectEntry> getLocalTree() {
        return localTree;
    }
}
