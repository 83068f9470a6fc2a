/*
 * Checks FileUtil: copying a folder tree into an existing folder, and picking the next numbered
 * name that is still free.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyDirectoryCopiesTheTreeIntoAnExistingTarget() throws Exception {
		Path source = tmp.newFolder("project").toPath();
		Files.createDirectories(source.resolve("doc-attach"));
		Files.writeString(source.resolve("doc.xml"), "<doc/>");
		Files.writeString(source.resolve("doc-attach/note.txt"), "note");
		Path target = tmp.newFolder("copy").toPath();
		// A file already in the target is overwritten by the copy.
		Files.writeString(target.resolve("doc.xml"), "old");

		FileUtil.copyDirectory(source, target);

		assertEquals("<doc/>", Files.readString(target.resolve("doc.xml")));
		assertEquals("note", Files.readString(target.resolve("doc-attach/note.txt")));
	}

	@Test
	public void sequentialFileNameDropsOnlyACounter() {
		List<String> names = List.of("doc-1.txt", "my-report.txt");
		// A trailing -1 is a counter, so it goes up to -2. The hyphen in my-report is not followed
		// by a number, so -1 is added.
		assertEquals(Optional.of("doc-2.txt"), FileUtil.sequentialFileName("doc-1.txt", FileUtil.createNameExistsCallback(names)));
		assertEquals(Optional.of("my-report-1.txt"), FileUtil.sequentialFileName("my-report.txt", FileUtil.createNameExistsCallback(names)));
	}
}
