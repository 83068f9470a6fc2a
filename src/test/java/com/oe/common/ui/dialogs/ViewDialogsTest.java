/*
 * Opens several small dialogs and works them as a user would: the text and HTML edit dialogs
 * return the edited text on OK, the web view loads a local page, the about dialog shows its logo
 * and name, and the uncaught exception dialog closes after a send fails. The toolkit is started
 * once for the class. Blocking dialogs run through startOnFx and are found with awaitDialog.
 */
package com.oe.common.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.bundles.Res;
import com.oe.common.framework.UncaughtExceptionDialog;
import com.oe.common.framework.UncaughtExceptionReporter;
import com.oe.common.model.LoginContext;

import io.honeybadger.reporter.config.StandardConfigContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startFx() throws Exception {
		FxTestSupport.startFx();
	}

	@Test
	public void editDialogsReturnTheEditedTextOnOk() throws Exception {
		AtomicReference<Object> text = new AtomicReference<>();
		// The Optional's value is stored in the AtomicReference, so text stays null until the
		// dialog returns, which the waitUntil below checks.
		FxTestSupport.startOnFx(() -> text.set(new TextAreaDialog("Notes", "hint", "old").showAndWait().get()));
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.runFx(() -> ((TextArea) pane.lookup(".text-area")).setText("new notes"));
		FxTestSupport.answerDialog(ButtonType.OK);
		FxTestSupport.waitUntil(() -> text.get() != null, 5_000);
		assertEquals("new notes", text.get());

		FxTestSupport.startOnFx(() -> text.set(new HtmlEditDialog("Html", "hint", "<p>old</p>").showAndWait().get()));
		DialogPane htmlPane = FxTestSupport.awaitDialog(10_000);
		// The returned HTML is only checked to contain the new text, not to equal what was set.
		FxTestSupport.runFx(() -> ((HTMLEditor) htmlPane.lookup(".html-editor")).setHtmlText("<p>new html</p>"));
		// the dialog's own OK type, not ButtonType.OK
		FxTestSupport.answerDialog(htmlPane.getButtonTypes().get(0));
		FxTestSupport.waitUntil(() -> String.valueOf(text.get()).contains("new html"), 5_000);
	}

	@Test
	public void webViewDialogShowsTheLocalPage() throws Exception {
		File page = tmp.newFile("page.html");
		Files.writeString(page.toPath(), "<html><head><title>Local page</title></head><body>hi</body></html>");
		WebViewDialog dialog = FxTestSupport.onFx(WebViewDialog::new);
		AtomicReference<Object> title = new AtomicReference<>();
		FxTestSupport.runFx(() -> {
			WebView view = (WebView) dialog.getDialogPane().getContent();
			// The listener is added before navigate so the SUCCEEDED state of this load is not
			// missed; the title is then read by script from the loaded page.
			view.getEngine().getLoadWorker().stateProperty().addListener((o, old, state) -> {
				if (state == Worker.State.SUCCEEDED) {
					title.set(view.getEngine().executeScript("document.title"));
				}
			});
			dialog.navigate(page.toURI().toString());
			dialog.show();
		});
		FxTestSupport.waitUntil(() -> title.get() != null, 10_000);
		assertEquals("Local page", title.get());
		FxTestSupport.answerDialog(ButtonType.CLOSE);
		assertFalse(FxTestSupport.onFx(dialog::isShowing));
	}

	@Test
	public void aboutDialogShowsTheLogoAndAppName() throws Exception {
		FxTestSupport.startOnFx(() -> new AboutDialog().showAndWait());
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		ImageView logo = (ImageView) pane.lookup(".image-view");
		// The logo must load without error and have a width, so the image resource was found.
		assertFalse(logo.getImage().isError());
		assertTrue(logo.getImage().getWidth() > 0);
		// The label inside the .about container holds the application name.
		assertEquals("OE Client", ((Label) pane.lookup(".about .label")).getText());
		FxTestSupport.answerDialog(ButtonType.CLOSE);
	}

	@Test
	public void errorDialogClosesWhenItsReportCannotBeSent() throws Exception {
		// with no one logged in the report names no user, and sending it fails
		LoginContext.inst().clear();
		// The reporter gets a local URL and a key so that sending the report fails.
		UncaughtExceptionReporter reporter = new UncaughtExceptionReporter(new StandardConfigContext(
			Map.of("honeybadger.url", "http://127.0.0.1:9", "honeybadger.api_key", "key")));
		UncaughtExceptionDialog dialog = FxTestSupport.onFx(() -> new UncaughtExceptionDialog("Unexpected error",
			"IllegalStateException", "boom", reporter, new IllegalStateException("boom")));
		// show does not block; the next line waits until the window is up.
		dialog.show();
		FxTestSupport.waitUntil(() -> dialog.getScene().getWindow().isShowing(), 10_000);
		// Pressing send and continue starts the send, and the dialog must close even though the
		// send fails.
		FxTestSupport.runFx(() -> dialog.lookupAll(".button").stream().map(node -> (Button) node)
			.filter(button -> button.getText().equals(Res.get("app.unexpected.error.button.send_continue")))
			.findFirst().get().fire());
		FxTestSupport.waitUntil(() -> !dialog.getScene().getWindow().isShowing(), 10_000);
	}
}
