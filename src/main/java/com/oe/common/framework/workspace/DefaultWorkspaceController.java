package com.oe.common.framework.workspace;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * This is the default workspace controller that is used when a node is cached
 * without a controller of its own.
 *
 * Not having a workspace controller is acceptable in cases where the cached node is essentially static
 * and does not respond to events.
 */
public class DefaultWorkspaceController<KEY> implements IWorkspaceController<KEY> {

    private WorkspaceManager<KEY> manager;
    private Parent parent;



    /**
     * Left empty because every field is filled in later by the manager through the setters.
     */
    public DefaultWorkspaceController() {
        // empty
    }

    @Override
    public void setManager(WorkspaceManager<KEY> mgr) {
        // Kept so the view can call getManager().show(key) even though this class never does.
        this.manager = mgr;
    }

    public WorkspaceManager<KEY> getManager() {
        return manager;
    }

    @Override
    public void setRoot(Parent parent) {
        // Only stored; the no-argument cache path never calls this, so getParent stays null there.
        this.parent = parent;
    }

    @Override
    public void onBeforeLoad() {
        // does nothing
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // does nothing
    }

    @Override
    public void onBeforeUnload() {
        // does nothing
    }

    @Override
    public void onAfterUnload() {
        // does nothing
    }

    public Parent getParent() {
        return parent;
    }
}
