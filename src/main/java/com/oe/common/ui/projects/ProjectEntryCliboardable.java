/*
 * Wraps a tree selection for the clipboard, keeping only the selected items that have no selected
 * ancestor, since copying an ancestor already covers its subtree. The owning pane and a local flag
 * travel with the items so the paste side can tell where they came from.
 */
package com.oe.common.ui.projects;

import com.oe.common.framework.IClipboardable;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

public class ProjectEntryCliboardable implements IClipboardable {
    private ProjectCollaborationPane pane;
    private List<ProjectTreeItem> projectTreeItems;
    private Boolean local = true;

    public ProjectEntryCliboardable(ProjectCollaborationPane pane, List<ProjectTreeItem> projectTreeItems, Boolean local) {
        this.pane = pane;
        this.projectTreeItems = new ArrayList<>();
        projectTreeItems.forEach(item -> {
            // Every ancestor is looked up; contains is a linear search, so building this list is
            // quadratic in the size of the selection.
            TreeItem<ProjectEntry> parent = item.getParent();
            while (parent != null && !projectTreeItems.contains(parent)) parent = parent.getParent();
            // Reaching the root means no ancestor was selected, e.g. selecting a project and one
            // of its files keeps only the project.
            if (parent == null){
                this.projectTreeItems.add(item);
            }
        });
        this.local = local;
    }

    @Override
    public Object getValueForCut() {
        // Cut and copy hand over the same filtered list.
        return projectTreeItems;
    }

    @Override
    public Object getValueForCopy() {
        return projectTreeItems;
    }

    @Override
    public void removeAfterCut() {
    }

    public boolean isRemote(){
        return !local;
    }

    public boolean isLocal(){
        return local;
    }
    public ProjectCollaborationPane getPane() {
        return pane;
    }

    public List<ProjectTreeItem> getProjectTreeItems() {
        return projectTreeItems;
    }

    public Boolean getLocal() {
        return local;
    }


}
