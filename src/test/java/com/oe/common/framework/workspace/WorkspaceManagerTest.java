/*
 * Caches two roots in a WorkspaceManager under string keys; the home root has a controller whose
 * onBeforeUnload throws CantUnloadPaneException. show answers false for an unknown key and true
 * when it places the root as the manager's only child. It answers false when leaving the vetoing
 * root, which stays shown with its key still on top. All of this runs on the FX thread.
 */
package com.oe.common.framework.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorkspaceManagerTest {

	@BeforeClass
	public static void startFx() throws Exception {
		FxTestSupport.startFx();
	}

	@Test
	public void showsTheCachedRootAndKeepsItWhenItsControllerVetoesTheUnload() throws Exception {
		FxTestSupport.runFx(() -> {
			WorkspaceManager<String> manager = new WorkspaceManager<>(null);
			Label home = new Label("home");
			StackPane editor = new StackPane(new Label("editor"));
			manager.cache("home", home, new IWorkspaceController<String>() {
				public void setManager(WorkspaceManager<String> m) {}
				public void setRoot(Parent parent) {}
				public void onBeforeLoad() {}
				public void onAfterLoad(Pane pane) {}
				public void onAfterUnload() {}

				public void onBeforeUnload() throws CantUnloadPaneException {
					throw new CantUnloadPaneException("");
				}
			});
			manager.cache("editor", editor);

			// A key that was never cached is refused, and nothing is shown.
			assertFalse(manager.show("unknown"));
			assertTrue(manager.show("home"));
			assertSame(home, manager.getChildren().get(0));

			// Before switching, home's controller is asked to unload; its exception keeps home as
			// the single child and peekKey still answers home.
			assertFalse(manager.show("editor"));
			assertEquals("home", manager.peekKey());
			assertEquals(1, manager.getChildren().size());
			assertSame(home, manager.getChildren().get(0));
		});
	}
}
