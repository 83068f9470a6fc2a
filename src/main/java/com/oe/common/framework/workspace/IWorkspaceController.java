package com.oe.common.framework.workspace;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * The WorkspaceManager calls setManager on every controller it caches.
 * You will need to store this manager locally for later use when you do the following:
 *
 * 1.  Unload your pane: Override either onBeforeUnload or onAfterUnload.
 *     Throwing CantUnloadPaneException from onBeforeUnload keeps the pane loaded.
 *
 * 2.  Load another pane: After determining in your button click handler that
 *          you will be loading a new node, call
 *          getManager().show(key).
 */
public interface IWorkspaceController<KEY> {

    /**
     * Called from addRootNode for every cached controller, and a second time by the FXML cache
     * path.
     */
    void setManager(WorkspaceManager<KEY> manager);

    /**
     * Only the FXML cache path calls this, with the loaded root.
     */
    void setRoot(Parent parent);
    
    /**
     * Called by show after the previous pane is removed and before this root is added.
     */
    void onBeforeLoad();

    /**
     * Receives the manager itself, which is the StackPane now holding the root.
     */
    void onAfterLoad(Pane pane);
    
    /**
     * Throwing aborts show before anything is removed; an empty message suppresses the error
     * dialog.
     */
    void onBeforeUnload() throws CantUnloadPaneException;

    void onAfterUnload();

}
