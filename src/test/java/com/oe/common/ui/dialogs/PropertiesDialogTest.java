/*
 * Shows PropertiesDialog twice with the same edits, first cancelled and then confirmed, and reads
 * client.properties back from disk after each to check that only OK stores the values.
 */
package com.oe.common.ui.dialogs;

import static org.junit.Assert.assertEquals;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.services.PropertyService;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheSettingsOnOkOnly() throws Exception {
		// Settings, and so client.properties, live in the temporary folder.
		TestEnvironment.settings(tmp.getRoot(), 0);
		File file = new File(tmp.getRoot(), "client.properties");

		change(ButtonType.CANCEL);
		// A new PropertyService reads the file afresh: after CANCEL, neither the ticks nor the
		// slider change are stored.
		PropertyService saved = new PropertyService(file.getAbsolutePath());
		assertEquals("false", saved.get("scaling.enabled"));
		assertEquals("20", saved.get("max.report.preview.pages"));

		change(ButtonType.OK);
		saved = new PropertyService(file.getAbsolutePath());
		assertEquals("true", saved.get("scaling.enabled"));
		assertEquals("true", saved.get("appcontrol.confirm.exit"));
		// the slider goes down to 0, but at least one preview page is stored
		assertEquals("1", saved.get("max.report.preview.pages"));
	}

	/** Opens the dialog, ticks both boxes, moves the slider to 0 and presses the button. */
	private void change(ButtonType button) throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		// showAndWait blocks, so it runs via startOnFx and the flag marks its return.
		FxTestSupport.startOnFx(() -> {
			new PropertiesDialog().showAndWait();
			closed.set(true);
		});
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.runFx(() -> {
			// Every check box is ticked, covering both scaling.enabled and
			// appcontrol.confirm.exit.
			pane.lookupAll(".check-box").forEach(box -> ((CheckBox) box).setSelected(true));
			((Slider) pane.lookup(".slider")).setValue(0);
		});
		FxTestSupport.answerDialog(button);
		FxTestSupport.waitUntil(closed::get, 5_000);
	}
}
