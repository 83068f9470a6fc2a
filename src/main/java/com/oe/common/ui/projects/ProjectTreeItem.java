/*
 * Tree node for a ProjectEntry, adding a sort rule for message entries and a lookup of a child by
 * name. findChild accepts a name with or without the document suffix.
 */
package com.oe.common.ui.projects;

import com.oe.common.project.ProjectPresenter;
import com.oe.common.services.IConstService;
import com.oe.common.ui.projects.ProjectEntry.EntryType;
import com.oe.common.util.ServiceUtil;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.ListProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

import org.apache.commons.lang3.StringUtils;

import static com.oe.common.ui.projects.ProjectEntry.EntryType.MESSAGE;
import static com.oe.common.ui.projects.ProjectEntry.EntryType.OTHER_USERS;
import static com.oe.common.ui.projects.ProjectEntry.EntryType.SAMPLE;

public class ProjectTreeItem extends TreeItem<ProjectEntry> {
    private ProjectPresenter presenter;
    private ListProperty<ProjectTreeItem> children;
    private Consumer<ProjectTreeItem> onNewChild;
    private IConstService constService = ServiceUtil.get(IConstService.class);

    public ProjectTreeItem(ProjectEntry projectEntry, ProjectPresenter presenter) {
        super(projectEntry);
        this.presenter = presenter;
        // Only items holding a MESSAGE entry sort their children automatically.
        if(projectEntry.getEntryType().equals(MESSAGE)){
            ListChangeListener<TreeItem<ProjectEntry>> sorter = c -> {
                // Only the first change is checked for additions; the sort itself fires a
                // permutation change, which is not an add, so the listener does not loop.
                if(c.next() && c.wasAdded())
                    getChildren().sort((t0, t1) -> {
                        // A type decides only between items of which just one has it; items of
                        // the same rank compare by filename.
                        if(t0.getValue().getEntryType().equals(SAMPLE) != t1.getValue().getEntryType().equals(SAMPLE))
                            return t0.getValue().getEntryType().equals(SAMPLE) ? -1 : 1;
                        if(t0.getValue().getEntryType().equals(OTHER_USERS) != t1.getValue().getEntryType().equals(OTHER_USERS))
                            return t0.getValue().getEntryType().equals(OTHER_USERS) ? -1 : 1;
                      return t0.getValue().getFilename().compareTo(t1.getValue().getFilename());
                    });
            };
            getChildren().addListener(sorter);
        }
    }

    /**
     * Only FILE entries are leaves; projects, users and other nodes show as expandable even when
     * empty.
     */
    public boolean isLeaf(){
        return getValue().getEntryType().equals(EntryType.FILE);
    }

    public ProjectTreeItem findChild(String name){
        Optional<TreeItem<ProjectEntry>> first = getChildren().stream().filter(c -> c.getValue().getFilename().equals(name)).findFirst();
        // If no exact match exists, the name without the document suffix is tried, so a name
        // ending in the suffix also finds a child stored without it; returns null when neither
        // matches.
        String search = StringUtils.removeEnd(name,constService.getDocSuffix());
        if(!first.isPresent())
            first = getChildren().stream().filter(c -> c.getValue().getFilename().equals(search)).findFirst();
        if(first.isPresent())
            return (ProjectTreeItem) first.get();
        return null;
    }
}
