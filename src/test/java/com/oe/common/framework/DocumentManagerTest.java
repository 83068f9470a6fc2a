/*
 * Exercises DocumentManager on the example's document type. Each test gets its own temp folder
 * registered as settings, and DocumentManager is a singleton shared by all tests. tearDown makes
 * the licence invalid and removes every open document, so the next test does not see them.
 */
package com.oe.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oe.common.TestEnvironment;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectManager;
import com.oe.common.project.ProjectManager.LicenseState;
import com.oe.example.ExampleDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DocumentManager manager;

	/**
	 * Port 0 leaves the shipped server URLs unchanged, since these tests never contact a server.
	 */
	@Before
	public void setUp() throws Exception {
		// the example's services are registered before DocumentManager is loaded
		TestEnvironment.settings(tmp.getRoot(), 0);
		manager = DocumentManager.inst();
	}

	@After
	public void tearDown() {
		// Resets the licence so that a later test does not inherit VALID from the first test.
		ProjectManager.inst().licenseStateProperty().set(LicenseState.INVALID);
		manager.list().forEach(doc -> manager.remove(doc.getClientDocumentId()));
	}

	@Test
	public void createLoadWriteAndSaveAsFollowTheDirtyState() throws Exception {
		// createNew writes the file, and the second test shows that writing is refused without a
		// VALID licence.
		ProjectManager.inst().licenseStateProperty().set(LicenseState.VALID);
		File file = new File(tmp.getRoot(), "first.exdoc");
		ExampleDocument doc = new ExampleDocument();
		doc.setText("hello");
		manager.createNew(file, doc);
		ClientDocumentId id = doc.getClientDocumentId();
		// The name comes from the file name without its suffix: "first.exdoc" gives "first".
		assertEquals("first", doc.documentGetName());
		assertFalse(manager.isDirty(id));

		doc.setText("changed");
		// An edit through the setter alone is enough to make the document dirty, and write clears
		// that state.
		assertTrue(manager.isDirty(id));
		manager.write(id);
		assertFalse(manager.isDirty(id));

		// The document is removed first, so load reads it back from disk instead of returning the
		// open one.
		manager.remove(id);
		ExampleDocument loaded = (ExampleDocument) manager.load(file, ExampleDocument.class);
		assertEquals("changed", loaded.getText());
		assertFalse(manager.isDirty(loaded.getClientDocumentId()));

		ClientDocumentId copyId = new ClientDocumentId(new File(tmp.getRoot(), "copy.exdoc").getAbsolutePath());
		manager.saveAs(loaded.getClientDocumentId(), copyId);
		ExampleDocument copy = (ExampleDocument) manager.get(copyId).get();
		// saveAs registers the copy under the new id and names it from the new file: "copy.exdoc"
		// gives "copy".
		assertEquals("copy", copy.documentGetName());
		assertTrue(Files.readString(new File(copyId.getValue()).toPath()).contains("changed"));
		// A second saveAs to a path that now exists must throw IOException rather than overwrite
		// the file.
		try {
			manager.saveAs(loaded.getClientDocumentId(), copyId);
			fail("saved over an existing file");
		} catch (IOException expected) {
		}
	}

	@Test
	public void loadRefusesOtherSuffixesAndVersionsAndWriteNeedsAValidLicence() throws Exception {
		File other = tmp.newFile("notes.txt");
		File future = tmp.newFile("future.exdoc");
		// Version 99 is above the example's maximum of 1.
		Files.writeString(future.toPath(), "<ExampleDocument><XmlVersion>99</XmlVersion></ExampleDocument>");
		// Both a wrong suffix and an out-of-range version must be refused with IOException.
		for (File file : new File[] { other, future }) {
			try {
				manager.load(file, ExampleDocument.class);
				fail("loaded " + file.getName());
			} catch (IOException expected) {
			}
		}

		ExampleDocument doc = new ExampleDocument();
		// This test never sets VALID, so createNew is expected to refuse to write.
		try {
			manager.createNew(new File(tmp.getRoot(), "unlicensed.exdoc"), doc);
			fail("wrote without a valid licence");
		} catch (Exception expected) {
		}
		// The refusal must leave no file behind.
		assertFalse(new File(tmp.getRoot(), "unlicensed.exdoc").exists());
	}
}
