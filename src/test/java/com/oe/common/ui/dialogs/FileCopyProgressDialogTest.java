/*
 * Drives FileCopyProgressDialog against real files in a temporary folder: a successful two-file
 * copy with its progress label and bars, then a cancelled copy and a failed copy, checking which
 * copies are removed afterwards. Each dialog is shown through startOnFx because showAndWait
 * blocks. Its Boolean result is read from an AtomicReference once the dialog has returned.
 */
package com.oe.common.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopyProgressDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Settings live in the temporary folder; these tests pass 0 where other tests pass the
		// backend port.
		TestEnvironment.settings(tmp.getRoot(), 0);
	}

	@Test
	public void copiesTheFilesShowingProgress() throws Exception {
		List<File> src = Arrays.asList(file("a.txt", "first"), file("b.txt", "second"));
		File dest = tmp.newFolder("dest");
		// The second destination lies in a sub folder that does not exist yet, so the copy has to
		// create it for the read below to succeed.
		List<File> destList = Arrays.asList(new File(dest, "a.txt"), new File(dest, "sub/b.txt"));

		AtomicReference<Boolean> result = new AtomicReference<>();
		FxTestSupport.startOnFx(() -> result.set(new FileCopyProgressDialog(src, destList).showAndWait().get()));
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		FxTestSupport.waitUntil(() -> result.get() != null, 10_000);
		assertTrue(result.get());
		assertEquals("second", Files.readString(destList.get(1).toPath()));
		// After both files the label reads file 2 of 2, and every progress bar is full at 1.0.
		assertEquals("Copying file 2 of 2", ((Label) pane.lookup(".label-form")).getText());
		pane.lookupAll(".progress-bar").forEach(bar -> assertEquals(1.0, ((ProgressBar) bar).getProgress(), 0));
	}

	@Test
	public void cancelOrFailureDeletesTheCopiesThatOverwroteNothing() throws Exception {
		File dest = tmp.newFolder("dest");
		File existing = file("dest/old.txt", "old");
		File copied = new File(dest, "a.txt");
		File copiedLast = new File(dest, "pipe.txt");
		// a named pipe as the last source: its copy waits until the test writes to it
		File pipe = new File(tmp.getRoot(), "pipe");
		// mkfifo runs as an external process, so the system must provide it; exit code 0 means the
		// pipe was made.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		List<File> src = Arrays.asList(file("a.txt", "a"), file("b.txt", "b"), pipe);

		AtomicReference<Boolean> result = new AtomicReference<>();
		FxTestSupport.startOnFx(() -> result.set(new FileCopyProgressDialog(src, Arrays.asList(copied, existing, copiedLast))
			.showAndWait().get()));
		DialogPane pane = FxTestSupport.awaitDialog(10_000);
		// the file label names the pipe once its copy has begun
		FxTestSupport.waitUntil(() -> pane.lookupAll(".label-form").stream()
			.anyMatch(label -> "pipe".equals(((Label) label).getText())), 10_000);
		// Cancel is pressed while the pipe copy is blocked; writing to the pipe afterwards lets
		// that copy go on so the dialog can end.
		FxTestSupport.answerDialog(ButtonType.CANCEL);
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			out.write("piped".getBytes());
		}
		FxTestSupport.waitUntil(() -> result.get() != null, 10_000);
		assertFalse(result.get());
		// The first and last copies created new files, so both are deleted; the middle copy
		// replaced old.txt with b and stays.
		assertFalse(copied.exists());
		assertFalse(copiedLast.exists());
		// an overwritten file cannot be backed out
		assertEquals("b", Files.readString(existing.toPath()));

		// a source that cannot be read fails the copy, and the copy made before it is deleted
		result.set(null);
		// missing.txt is never created, so reading it fails after c.txt has already been copied.
		List<File> failing = Arrays.asList(file("c.txt", "c"), new File(tmp.getRoot(), "missing.txt"));
		File copiedC = new File(dest, "c.txt");
		FxTestSupport.startOnFx(() -> result.set(new FileCopyProgressDialog(failing, Arrays.asList(copiedC, new File(dest, "m.txt")))
			.showAndWait().get()));
		FxTestSupport.waitUntil(() -> result.get() != null, 10_000);
		assertFalse(result.get());
		assertFalse(copiedC.exists());
	}

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}
}
