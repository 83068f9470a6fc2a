/*
 * Checks that WhatsNewDialog shows a build once and, when it is closed with its box ticked,
 * records that build in client.properties as last.whatsnew. A later dialog for the same build then
 * stays hidden unless showIfNeeded is forced with true.
 */
package com.oe.common.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.services.PropertyService;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WhatsNewDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsANewBuildUntilTheUserTicksDontShowAgain() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), 0);
		File page = tmp.newFile("news.html");
		Files.writeString(page.toPath(), "<html><body>News</body></html>");
		// The news page is a local file, opened by its file URI.
		String link = page.toURI().toString();

		// first start: no build recorded, so build 5 shows; closing with the box ticked records it
		WhatsNewDialog first = FxTestSupport.onFx(() -> new WhatsNewDialog("1.5", 5, link));
		FxTestSupport.runFx(() -> first.showIfNeeded(false));
		assertTrue(FxTestSupport.onFx(first::isShowing));
		FxTestSupport.runFx(() -> {
			((CheckBox) first.getDialogPane().lookup(".check-box")).setSelected(true);
			((Button) first.getDialogPane().lookup(".button")).fire();
		});
		assertFalse(FxTestSupport.onFx(first::isShowing));
		File file = new File(tmp.getRoot(), "client.properties");
		assertEquals("5", new PropertyService(file.getAbsolutePath()).get("last.whatsnew"));

		// the same build is not shown again unless forced
		WhatsNewDialog again = FxTestSupport.onFx(() -> new WhatsNewDialog("1.5", 5, link));
		FxTestSupport.runFx(() -> again.showIfNeeded(false));
		assertFalse(FxTestSupport.onFx(again::isShowing));
		// true forces the dialog open even though build 5 is already recorded.
		FxTestSupport.runFx(() -> again.showIfNeeded(true));
		assertTrue(FxTestSupport.onFx(again::isShowing));
		// Closed by hand, as no button is pressed this time.
		FxTestSupport.runFx(again::close);
	}
}
