/*
 * Checks that enabling the mask twice adds a single MaskerPane over the content and updates its
 * text, and that disabling it leaves the content as the only child.
 */
package com.oe.common.ui;

import static org.junit.Assert.assertEquals;

import com.oe.common.FxTestSupport;

import javafx.scene.control.Label;

import org.controlsfx.control.MaskerPane;
import org.junit.Test;

public class MaskablePaneTest {

	@Test
	public void maskCoversTheContentOnceAndGoesAway() throws Exception {
		// Starts the FX toolkit so the controls below can be created inside runFx.
		FxTestSupport.startFx();
		FxTestSupport.runFx(() -> {
			Label content = new Label("document");
			MaskablePane pane = new MaskablePane(content);
			pane.setMaskEnabled(true, "Saving...");
			pane.setMaskEnabled(true, "Still saving...");
			assertEquals(2, pane.getChildren().size());
			assertEquals("Still saving...", ((MaskerPane) pane.getChildren().get(1)).getText());
			pane.setMaskEnabled(false);
			assertEquals(1, pane.getChildren().size());
			assertEquals(content, pane.getChildren().get(0));
		});
	}
}
