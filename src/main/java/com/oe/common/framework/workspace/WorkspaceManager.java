/*
 * Keeps a keyed cache of root nodes and their controllers, and shows one of them at a time as this
 * StackPane's child. It can also slide a cached node into a separate transparent stage whose right
 * edge sits against the right edge of a region's scene. show closes any open roll-in and lets the
 * outgoing controller veto through CantUnloadPaneException. It then swaps the child, runs the
 * unload and load hooks, records currentKey and fires the show-complete handlers. rollIn and
 * rollOut share rollInStage, rollInParent and one listener: rollIn sets and registers them,
 * rollOut removes and clears them, and adjustRollInSize does nothing unless both are set.
 */
package com.oe.common.framework.workspace;

import com.oe.common.bundles.Res;
import com.oe.common.util.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceManager<KEY> extends StackPane {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceManager.class);

    private final Window owner;
    /**
     * The two maps are filled together by addRootNode and emptied together by free. A key found in
     * only one of them makes show and rollIn log a warning and return false.
     */
    private HashMap<KEY,Parent> mapRoot = new HashMap<>();
    private HashMap<KEY,IWorkspaceController<?>> mapController = new HashMap<>();
    /**
     * This stays null until the first successful show. HashMap.get(null) then finds no controller,
     * so the first show skips the unload hooks.
     */
    private KEY currentKey;

    private List<EventHandler<ActionEvent>> showCompleteHandlers;
    private List<EventHandler<ActionEvent>> workspaceChangedEventHandlers;

    /**
     * One shared listener instance, so rollOut can remove exactly the registrations rollIn added.
     * Any change it observes recomputes the roll-in geometry at scale 1.0.
     */
    private ChangeListener<Number> listener = (p, o, n) -> { adjustRollInSize(1.0); };

    private Stage rollInStage = null;
    private Region rollInParent = null;

    private int rollDuration = 200;

    public WorkspaceManager(Window owner) {
        super();

        this.owner = owner;

        showCompleteHandlers = new ArrayList<>();
        workspaceChangedEventHandlers = new ArrayList<>();
    }

    /**
     * The FXML's controller must implement IWorkspaceController, or the assignment throws
     * ClassCastException. FXML without a controller yields null, and setRoot then throws
     * NullPointerException.
     */
    public void cache(Class<?> resourceClass, KEY key, String fxmlFileName, ResourceBundle res) throws IOException {
        FXMLLoader myLoader = new FXMLLoader(resourceClass.getResource(fxmlFileName), res);

        Parent root = myLoader.load();
        IWorkspaceController<KEY> controller = myLoader.getController();
        controller.setRoot(root);
        controller.setManager(this);
        addRootNode(key, root, controller);
    }

    /**
     * The node must be a Parent, or the cast throws ClassCastException. It gets a controller whose
     * hooks all do nothing.
     */
    public void cache(KEY key, Node node) {
        addRootNode(key, (Parent) node, new DefaultWorkspaceController<KEY>());
    }

    /**
     * The supplied controller receives this manager, but unlike the FXML path it is not given its
     * root.
     */
    public void cache(KEY key, Node node, IWorkspaceController workspaceController) {
        addRootNode(key, (Parent) node, workspaceController);
    }

    /**
     * Remove from the cache the Node and Controller associated with the given key.
     * 
     * @param key
     * @return true if the key was found and removed, otherwise false.
     */
    public boolean free(KEY key) {
        // Both removals always run, so a key cached in only one map is still cleared from it even
        // though false is returned.
        boolean foundRoot = mapRoot.remove(key) != null;
        boolean foundController = mapController.remove(key) != null;

        if (foundRoot && foundController) {
            return true;
        } else {
            log.warn("Root node or controller with key {} not found.  Continuing...", key);
            return false;
        }
    }
    
    /**
     * Caching an existing key replaces both entries. If that key is current, the old root stays on
     * screen until the next show removes it.
     */
    private void addRootNode(KEY key, Parent root, IWorkspaceController<KEY> controller) {
        controller.setManager(this);

        mapRoot.put(key, root);
        mapController.put(key, controller);
    }

    public Node getRootNode(KEY key) {
        return mapRoot.get(key);
    }

    public IWorkspaceController<?> getController(KEY key) {
        return mapController.get(key);
    }

    public void addShowCompleteHandler(EventHandler<ActionEvent> handler) {
        // Duplicates are detected with equals, so registering the same handler instance twice has
        // no effect.
        if (!showCompleteHandlers.contains(handler)) {
            showCompleteHandlers.add(handler);
        }
    }

    public void removeShowCompleteHandler(EventHandler<ActionEvent> handler) {
        showCompleteHandlers.remove(handler);
    }

    public void addWorkspaceChangedEventHandler(EventHandler<ActionEvent> handler) {
        if (!workspaceChangedEventHandlers.contains(handler)) {
            workspaceChangedEventHandlers.add(handler);
        }
    }

    public void removeWorkspaceChangedEventHandler(EventHandler<ActionEvent> handler) {
        workspaceChangedEventHandlers.remove(handler);
    }

    /**
     * Return the current active key.
     * @return the current active key.
     */
    public KEY peekKey() {
        return currentKey;
    }

    private void fireShowCompleteHandlers() {
        for (EventHandler<ActionEvent> h: showCompleteHandlers) {
            h.handle(new ActionEvent());
        }
    }

    /**
     * This only asks the current controller whether it may unload. It calls no other hook, leaves
     * the displayed node and currentKey as they are, and returns false on a veto.
     */
    public boolean unloadCurrentController() {
        IWorkspaceController<?> currentController = mapController.get(currentKey);
        if (currentController != null) {
            try {
                currentController.onBeforeUnload();
            } catch (CantUnloadPaneException e) {
                // An empty message makes the veto silent, with no dialog.
                if (!e.getMessage().isEmpty()) {
                    Message.error(Res.get("message.title.error"), e.getMessage());
                }

                return false;
            }
        }

        // the current controller allows being unloaded (or there is none).
        return true;
    }

    public boolean show(KEY key) {
        // first and foremost, if the roll-in is showing, we want it to close.
        rollOut(true);

        // now, we can proceed with switching the displayed node.
        Parent root = mapRoot.get(key);
        if (root == null) {
            log.warn("File with key {} has not been cached.", key);
            return false;
        }
        IWorkspaceController<?> controller = mapController.get(key);
        if (controller == null) {
            log.warn("Controller for key {} has not been cached.", key);
            return false;
        }

        try {
            // The veto comes before any change, so a CantUnloadPaneException leaves the displayed
            // node and currentKey untouched. Showing the key that is already current runs the full
            // unload and load cycle on the same controller.
            IWorkspaceController<?> currentController = mapController.get(currentKey);
            if (currentController != null) {
                currentController.onBeforeUnload();
            }

            if (getChildren().size() > 0) {
                // This removes the first child, which is the previously shown root as long as this
                // manager is the only code adding children.
                getChildren().remove(0);
            }
            if (currentController != null) {
                currentController.onAfterUnload();
            }

            controller.onBeforeLoad();

            getChildren().add(root);
            // The manager itself is passed as the pane the controller was loaded into.
            controller.onAfterLoad(this);

            currentKey = key;

            fireShowCompleteHandlers();
        } catch (CantUnloadPaneException e) {
            if (!e.getMessage().isEmpty()) {
                Message.error(Res.get("message.title.error"), e.getMessage());
            }

            return false;
        }

        return true;
    }

    private String keyName(KEY key) {
        return (key == null) ? "null" : key.toString();
    }

    /**
     * The region must already be in a scene, because its scene's width is observed. Adding root to
     * the new stage detaches it from any parent it currently has in the scene graph.
     */
    public boolean rollIn(KEY key, Region parent) {

        Parent root = mapRoot.get(key);
        if (root == null) {
            log.warn("File with key {} has not been cached.", key);
            return false;
        }
        IWorkspaceController<?> controller = mapController.get(key);
        if (controller == null) {
            log.warn("Controller for key {} has not been cached.", key);
            return false;
        }

        // close any existing rollInStage we may have.
        rollOut(true);

        owner.xProperty().addListener(listener);
        owner.yProperty().addListener(listener);

        rollInParent = parent;
        // The region stays disabled while the roll-in is open; rollOut re-enables it.
        parent.setDisable(true);

        parent.getScene().widthProperty().addListener(listener);
        parent.widthProperty().addListener(listener);
        parent.heightProperty().addListener(listener);
        parent.layoutXProperty().addListener(listener);
        parent.layoutYProperty().addListener(listener);

        rollInStage = new Stage(StageStyle.TRANSPARENT);
        rollInStage.initOwner(owner);
        rollInStage.initModality(Modality.NONE);

        HBox contents = new HBox();
        contents.setFillHeight(true);

        VBox slide = new VBox();
        slide.getStyleClass().add("roll-in");

        // icon-font glyph shown on the handle that closes the roll-in
        Label lbl = new Label("\ue518");
        slide.setAlignment(Pos.CENTER);
        slide.getChildren().add(lbl);
        // Clicking the handle closes the roll-in.
        slide.setOnMouseClicked((e) -> { rollOut(false); });

        contents.getChildren().addAll(slide, root);

        Scene scene = new Scene(contents);
        scene.getStylesheets().add("style.css");

        rollInStage.setScene(scene);
        rollInStage.show();

        // Geometry is computed once after the stage is shown; later moves and resizes arrive
        // through the listener.
        adjustRollInSize(1.0);

        return true;
    }

    /**
     * The width is the larger of half the parent and half its scene, times scale; e.g. a
     * parent 600 wide in a scene 1000 wide gives 500.
     */
    private void adjustRollInSize(double scale) {
        if (rollInParent == null) {
            return;
        }
        if (rollInStage == null) {
            return;
        }

        Bounds bounds = rollInParent.localToScreen(rollInParent.getBoundsInLocal());

        double width = Math.max(bounds.getWidth()/2, rollInParent.getScene().getWidth()/2);
        width *= scale;

        rollInStage.setWidth(width);
        // The stage is two pixels shorter than the region and starts one pixel lower, leaving a
        // one-pixel margin above and below.
        rollInStage.setHeight(bounds.getHeight()-2);
        rollInStage.setY(bounds.getMinY()+1);

        // align the stage's right edge with the right edge of the parent's scene
        double rollInParentMinXInScene = rollInParent.localToScene(rollInParent.getBoundsInLocal()).getMinX();
        // Example: a region at screen x 1100 and scene x 100 puts the scene's left edge at 1000.
        // With scene width 1000 and width 500, newX is 1500, and after the one-pixel shift the
        // stage spans 1499 to 1999.
        double newX = bounds.getMinX() - rollInParentMinXInScene + rollInParent.getScene().getWidth() - width;
        rollInStage.setX(newX-1);
    }

    /**
     * This does nothing when no roll-in is open, which is why show and rollIn call it
     * unconditionally.
     */
    public void rollOut(boolean immediately) {
        if (rollInStage != null) {
            // the rolling out is not animated; the rollInStage is simply closed.
            EventHandler<ActionEvent> finished = (ae) -> {
                owner.xProperty().removeListener(listener);
                owner.yProperty().removeListener(listener);

                rollInStage.close();
                // rollInStage is cleared before rollInParent, and adjustRollInSize returns early
                // when either is null.
                rollInStage = null;

                rollInParent.setDisable(false);

                rollInParent.getScene().widthProperty().removeListener(listener);
                rollInParent.widthProperty().removeListener(listener);
                rollInParent.heightProperty().removeListener(listener);
                rollInParent.layoutXProperty().removeListener(listener);
                rollInParent.layoutYProperty().removeListener(listener);
                rollInParent = null;
            };

            // The handler is run directly with a null event, so teardown completes before rollOut
            // returns.
            finished.handle(null);
        }
    }
}
