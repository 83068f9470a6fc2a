/*
 * Models one node of the project tree (a message, the other-users group, a user, a project, a file
 * or an attachment) and works out whether it differs from a paired counterpart entry. Entries link
 * upward through parentEntry, and paths and user IDs are resolved by walking that chain up to a
 * USER entry. Once a counterpart is set, modifiedStatus is bound to both entries' hashes, attaches
 * and children and to the statuses of the current children and attaches, so a change deep in the
 * tree reaches its ancestors. Replacing or editing the children or attaches lists rebuilds that
 * binding for the entry and its parent, and setHash forces the same rebuild on the parent.
 */
package com.oe.common.ui.projects;

import com.oe.common.bundles.Res;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.services.IConstService;
import com.oe.common.util.ServiceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.oe.common.Const.SAMPLES_PROJECT_NAME;
import static com.oe.common.ui.projects.EntryModifiedStatus.CHILDREN;
import static com.oe.common.ui.projects.EntryModifiedStatus.MODIFIFED;
import static com.oe.common.ui.projects.EntryModifiedStatus.NEW;
import static com.oe.common.ui.projects.EntryModifiedStatus.NOT_MODIDFIED;
import static com.oe.common.ui.projects.ProjectEntry.EntryType.ATTACH;
import static com.oe.common.ui.projects.ProjectEntry.EntryType.MESSAGE;
import static com.oe.common.ui.projects.ProjectEntry.EntryType.PROJECT;
import static com.oe.common.ui.projects.ProjectEntry.EntryType.SAMPLE;

public class ProjectEntry {
    private static final Logger log = LoggerFactory.getLogger(ProjectEntry.class);


    private EntryType entryType;


    private String id;
    private StringProperty filename = new SimpleStringProperty("");
    /**
     * Starts as "0", the same value the JSON constructor stores when content_hash is JSON null, so
     * two entries without content compare as equal hashes.
     */
    private StringProperty hash = new SimpleStringProperty("0");

    private String attachFolderId = "";

    private ListProperty<ProjectEntry> attaches = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ProjectEntry parentEntry;
    /**
     * Starts as NEW; updateDependencies replaces it with a computed value or with NEW again when
     * there is no counterpart.
     */
    private ObjectProperty<EntryModifiedStatus> modifiedStatus = new SimpleObjectProperty<>(NEW);
    /**
     * Counterpart entry whose hash, attaches and children this entry is compared against;
     * setOtherEntry rebuilds the status binding.
     */
    private ProjectEntry otherEntry;
    private ListProperty<ProjectEntry> children = new SimpleListProperty<>(FXCollections.observableArrayList());
    private IConstService constService = ServiceUtil.get(IConstService.class);

    /**
     * A ChangeListener on a ListProperty fires both when the list is replaced and when its content
     * changes, so adding or removing a child or attach rebuilds this entry's status binding and
     * then the parent's, whose binding holds the old list of child statuses.
     */
    private ProjectEntry() {
        childrenProperty().addListener((observable, oldValue, newValue) -> {
            updateDependencies();
            if (getParentEntry() != null)
                getParentEntry().updateDependencies();
        });
        attachesProperty().addListener((observable, oldValue, newValue) -> {
            updateDependencies();
            if (getParentEntry() != null)
                getParentEntry().updateDependencies();
        });
    }

    /**
     * The numeric id is stored as a string, a null hash keeps the "0" default, and the parent link
     * is stored as given.
     */
    public ProjectEntry(EntryType entryType, Integer id, String filename, String hash, ProjectEntry parentEntry, boolean isLocal) {
        this();
        this.entryType = entryType;
        if (id != null)
            this.id = String.valueOf(id);
        this.filename.set(filename);
        if (hash != null)
            this.hash.set(hash);
        this.parentEntry = parentEntry;
        // Samples start as NOT_MODIDFIED instead of NEW because they are never compared with a
        // counterpart.
        if (entryType.equals(SAMPLE) || filename.equals(SAMPLES_PROJECT_NAME))
            setModifiedStatus(EntryModifiedStatus.NOT_MODIDFIED);
    }


    public ProjectEntry(JSONObject jsonObject, EntryType type, ProjectEntry parent) {
        // A JSON null content_hash becomes "0"; getInt and getString throw if "id" or "filename"
        // is missing.
        this(type, jsonObject.getInt("id"), jsonObject.getString("filename"), jsonObject.get("content_hash") == JSONObject.NULL ? "0" : (String) jsonObject.get("content_hash"), parent, false);
    }

    /**
     * Copies only type, id, filename, hash, parent link and current status; children, attaches,
     * the counterpart and attachFolderId are left at their defaults, so the copy has no status
     * binding.
     */
    public ProjectEntry(ProjectEntry other) {
        this();
        this.entryType = other.getEntryType();

        setId(other.getId());
        setFilename(other.getFilename());
        setHash(other.getHash());
        this.parentEntry = other.parentEntry;
        setModifiedStatus(other.getModifiedStatus());
    }

    public ProjectEntry(Path fullPath, EntryType type, ProjectEntry parent) {
        // fullPath must lie under the home path: the home prefix and one separator are cut off and
        // only the last segment is kept, e.g. home "/h" and "/h/u1/proj" give "u1/proj" and then
        // the filename "proj".
        this(type, null, Paths.get(fullPath.toString().substring(ProjectPresenter.getHomePath().toString().length() + 1)).getFileName().toString(), null, parent, true);
    }

    public static ProjectEntry createOtherUsersEntry() {
        ProjectEntry projectEntry = new ProjectEntry(EntryType.OTHER_USERS, null, Res.get("collaboration.node.other_users"), null, null, true);
        projectEntry.setModifiedStatus(NOT_MODIDFIED);
        return projectEntry;
    }

    public static ProjectEntry createMessage(String message) {
        ProjectEntry projectEntry = new ProjectEntry(MESSAGE, null, message, null, null, true);
        projectEntry.setModifiedStatus(NOT_MODIDFIED);
        return projectEntry;
    }

    /**
     * The path constructor sets the filename to the user's folder name; it is then replaced by the
     * display name, while the user ID is kept as id for path building.
     */
    public static ProjectEntry createUser(String userID, ProjectEntry otherUsersEntry, ProjectPresenter presenter) {
        ProjectEntry projectEntry = new ProjectEntry(presenter.getUserHomePath(userID), EntryType.USER, otherUsersEntry);
        projectEntry.setId(userID);
        projectEntry.setFilename(presenter.getUserName(userID));
        return projectEntry;
    }

    public static ProjectEntry createProject(String projectName, ProjectEntry userEntry, ProjectPresenter presenter) {
        // The project folder is the user's home folder plus the project name, and the resulting
        // filename is that project name.
        return new ProjectEntry(Paths.get(presenter.getUserHomePath(userEntry.getId()).toString(), projectName), PROJECT, userEntry);
    }

    /**
     * Only files and projects can be edited, and among projects the one named "Drafts" and the
     * samples project are excluded.
     */
    public boolean mayEdit() {
        return (this.entryType.equals(EntryType.FILE) || this.entryType.equals(PROJECT)) &&
                !(this.entryType.equals(PROJECT) && this.getFilename().equals("Drafts")) &&
                !(this.entryType.equals(PROJECT) && this.getFilename().equals(SAMPLES_PROJECT_NAME));
    }

    public String getAttachesPath(boolean local) {
        // The document suffix is removed case-insensitively before "-attach" is added, so a file
        // "notes" plus the suffix maps to a sibling folder "notes-attach"; every other type yields
        // an empty string.
        if (entryType.equals(EntryType.FILE))
            return StringUtils.removeEndIgnoreCase(getPathToEntry(local).toString(), constService.getDocSuffix()) + "-attach";
        return "";
    }

    public void loadAttaches(ProjectPresenter presenter) {
        if (entryType.equals(EntryType.FILE))
            getAttaches().clear();
        try {
            if (Paths.get(getAttachesPath(true)).toFile().exists()) {
                // Files.list must be closed, hence the try-with-resources; each directory entry
                // becomes an ATTACH child of this entry.
                try (Stream<Path> list = Files.list(Paths.get(getAttachesPath(true)))) {
                    list.forEach(path -> {
                        ProjectEntry attach = new ProjectEntry(path, ATTACH, this);
                        // The attach's hash follows the binding supplied by the presenter, so
                        // setHash cannot be used on it while bound.
                        attach.hashProperty().bind(presenter.calculateEntryHash(attach));
                        getAttaches().add(attach);
                    });
                }
            }
        } catch (IOException e) {
            // A listing failure is only logged, leaving whatever attaches were added before it.
            log.error("Error loading attaches", e);
        }

    }

    /**
     * Builds the path recursively through parentEntry; with local false the home part is empty, so
     * a user entry gives just "u1" and a project below it "u1/proj". Every type except USER and
     * OTHER_USERS needs a non-null parent.
     */
    public Path getPathToEntry(boolean local) {
        String home = local ? ProjectPresenter.getHomePath().toString() : "";
        if (getEntryType().equals(EntryType.OTHER_USERS))
            return Paths.get("");
        if (getEntryType().equals(EntryType.USER))
            return Paths.get(home, getId());
        if (!entryType.equals(ATTACH))
            return Paths.get(parentEntry.getPathToEntry(local).toString(), getFilename());
        else {
            // Attachments live in the parent file's "-attach" folder rather than under the file
            // itself.
            return Paths.get(parentEntry.getAttachesPath(local), getFilename());
        }
    }

    public String getUserID() {
        if (getEntryType().equals(EntryType.MESSAGE) || getEntryType().equals(EntryType.OTHER_USERS)) {
            return null;
        }
        if (getEntryType().equals(EntryType.USER))
            return getId();
        // Deeper entries ask their parent, up to the USER entry.
        return getParentEntry().getUserID();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename.get();
    }

    public StringProperty filenameProperty() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename.set(filename);
    }

    public String getHash() {
        return hash.get();
    }

    public StringProperty hashProperty() {
        return hash;
    }

    /**
     * Besides storing the value, the parent's children are swapped for an empty list and back;
     * both swaps fire its children listener, so the parent and grandparent rebuild their status
     * bindings.
     */
    public void setHash(String hash) {
        this.hash.set(hash);
        if (getParentEntry() != null) {
            ObservableList<ProjectEntry> siblings = getParentEntry().getChildren();
            getParentEntry().setChildren(FXCollections.observableArrayList());
            getParentEntry().setChildren(siblings);
        }
    }

    public ObservableList<ProjectEntry> getAttaches() {
        return attaches.get();
    }

    public ListProperty<ProjectEntry> attachesProperty() {
        return attaches;
    }

    public void setAttaches(ObservableList<ProjectEntry> attaches) {
        this.attaches.set(attaches);
    }

    public EntryModifiedStatus getModifiedStatus() {
        return modifiedStatus.get();
    }

    public ObjectProperty<EntryModifiedStatus> modifiedStatusProperty() {
        return modifiedStatus;
    }

    public void setModifiedStatus(EntryModifiedStatus modifiedStatus) {
        this.modifiedStatus.set(modifiedStatus);
    }

    public ObservableList<ProjectEntry> getChildren() {
        return children.get();
    }

    public ListProperty<ProjectEntry> childrenProperty() {
        return children;
    }

    public void setChildren(ObservableList<ProjectEntry> children) {
        this.children.set(children);
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public ProjectEntry getParentEntry() {
        return parentEntry;
    }

    public String getAttachFolderId() {
        return attachFolderId;
    }

    public void setAttachFolderId(String attachFolderId) {
        this.attachFolderId = attachFolderId;
    }

    public ProjectEntry getOtherEntry() {
        return otherEntry;
    }

    public void setOtherEntry(ProjectEntry otherEntry) {
        this.otherEntry = otherEntry;
        updateDependencies();
    }

    /**
     * Rebuilds the status binding from scratch; it is called on every children or attaches change
     * and whenever the counterpart is set.
     */
    private void updateDependencies() {
        // A bound property cannot be set, so the old binding is released before the default is
        // written.
        modifiedStatusProperty().unbind();
        setModifiedStatus(NOT_MODIDFIED);
        if (getFilename().equals(SAMPLES_PROJECT_NAME)) {
            setModifiedStatus(EntryModifiedStatus.NOT_MODIDFIED);
            return;
        }
        if (otherEntry != null) {
            // Only the children and attaches present now are captured as dependencies; later list
            // changes reach this method again through the constructor's listeners.
            List<Observable> childrenStatuses = getChildren().stream().map(ProjectEntry::modifiedStatusProperty).collect(Collectors.toList());
            List<Observable> attachesStatuses = getAttaches().stream().map(ProjectEntry::modifiedStatusProperty).collect(Collectors.toList());

            List<Observable> deps = new ArrayList<>(Arrays.asList(otherEntry.hashProperty(), otherEntry.attachesProperty(), otherEntry.childrenProperty(), hashProperty(), attachesProperty(), childrenProperty()));
            deps.addAll(childrenStatuses);
            deps.addAll(attachesStatuses);
            // Checks in order: a hash mismatch gives MODIFIFED; otherwise a different attach count
            // or any child or attach that is NEW, CHILDREN or MODIFIFED gives CHILDREN; otherwise
            // NOT_MODIDFIED.
            Callable<EntryModifiedStatus> binding = () -> {
                if (getFilename().equals(SAMPLES_PROJECT_NAME))
                    return EntryModifiedStatus.NOT_MODIDFIED;
                if (otherEntry == null)
                    return EntryModifiedStatus.NOT_MODIDFIED;
                if (!otherEntry.getHash().equals(getHash()))
                    return EntryModifiedStatus.MODIFIFED;
                if (otherEntry.getAttaches().size() != getAttaches().size())
                    return EntryModifiedStatus.CHILDREN;
                if (childrenModified()) {
                    return EntryModifiedStatus.CHILDREN;
                }
                return EntryModifiedStatus.NOT_MODIDFIED;
            };
            modifiedStatusProperty().bind(Bindings.createObjectBinding(binding, deps.toArray(new Observable[deps.size()])));
        } else {
            // With no counterpart the entry has nothing to compare against and counts as new.
            setModifiedStatus(NEW);
        }

    }

    /**
     * True when any child or attach is NEW, CHILDREN or MODIFIFED, so one changed file marks every
     * ancestor with a counterpart as CHILDREN.
     */
    private boolean childrenModified() {
        return getChildren().stream().filter(c ->
                c.getModifiedStatus().equals(NEW) ||
                        c.getModifiedStatus().equals(CHILDREN) ||
                        c.getModifiedStatus().equals(MODIFIFED)
        ).findAny().isPresent() ||
                getAttaches().stream().filter(c ->
                        c.getModifiedStatus().equals(NEW) ||
                                c.getModifiedStatus().equals(CHILDREN) ||
                                c.getModifiedStatus().equals(MODIFIFED)
                ).findAny().isPresent();
    }


    @Override
    public boolean equals(Object o) {
        // Non-attach entries use identity equality; attaches are equal when type, filename and
        // hash match, so two listings of the same folder yield equal attaches.
        if (!getEntryType().equals(ATTACH))
            return super.equals(o);
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProjectEntry that = (ProjectEntry) o;

        if (getEntryType() != that.getEntryType()) return false;
        if (!getFilename().equals(that.getFilename())) return false;
        return getHash().equals(that.getHash());
    }

    @Override
    public int hashCode() {
        if (!getEntryType().equals(ATTACH))
            return super.hashCode();
        // Uses the same three fields as equals for attaches; since the hash may be bound, an
        // attach's hash code changes when its content hash does.
        int result = getEntryType().hashCode();
        result = 31 * result + getFilename().hashCode();
        result = 31 * result + getHash().hashCode();
        return result;
    }

    /**
     * Each type carries the image path for its tree icon; ATTACH has an empty path.
     */
    public enum EntryType {
        SAMPLE("image/sample.png"),
        MESSAGE("image/message.png"),
        USER("image/user.png"),
        OTHER_USERS("image/users.png"),
        PROJECT("image/project.png"),
        FILE("image/file.png"),
        ATTACH("");

        private String img;

        EntryType(String img) {
            this.img = img;
        }

        public String getImg() {
            return img;
        }
    }
}
