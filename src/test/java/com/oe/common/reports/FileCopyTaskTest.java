/*
 * Runs FileCopyTask twice through TaskUtil. The first run copies a 20,000-byte file into a
 * directory that does not exist yet and checks the task's true result, the count in the bound
 * LongProperty, and the copy's length. The second run uses a missing source, which must answer
 * false and leave an error message instead of failing get.
 */
package com.oe.common.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.TestEnvironment;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopyTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesCountingTheBytesAndAnswersFalseOnAnIoError() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), 0);
		File src = tmp.newFile("report.pdf");
		Files.write(src.toPath(), new byte[20_000]);
		// The out directory is never created here, so the passing copy shows that the task creates
		// it.
		File dest = new File(tmp.getRoot(), "out/report.pdf");
		LongProperty bytes = new SimpleLongProperty();

		FileCopyTask copy = new FileCopyTask(bytes, src, dest);
		TaskUtil.start(copy);
		assertTrue(copy.get(10, TimeUnit.SECONDS));
		assertEquals(20_000, bytes.get());
		assertEquals(20_000, dest.length());

		FileCopyTask failing = new FileCopyTask(new SimpleLongProperty(), new File(tmp.getRoot(), "missing.pdf"), dest);
		TaskUtil.start(failing);
		assertFalse(failing.get(10, TimeUnit.SECONDS));
		assertNotNull(failing.getErrorMessage());
	}
}
