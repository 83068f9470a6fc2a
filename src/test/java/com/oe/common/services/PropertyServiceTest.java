/*
 * Tests PropertyService's typed getters on a written file and its fallback when no file exists.
 * getOrDefault parses by the type of the default and returns the default when the key is missing
 * or its text does not parse. save writes the current values, so a new instance reads them back.
 */
package com.oe.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typedGettersFallBackAndSaveWritesTheFile() throws Exception {
		File file = tmp.newFile("client.properties");
		Files.writeString(file.toPath(), "count=12\nratio=1e3\nflag=TRUE\nword=abc\nempty=\n");
		PropertyService props = new PropertyService(file.getPath());

		// count=12 parses as 12, but word=abc is no integer, so the default 5 comes back, as it
		// does for the missing key.
		assertEquals(12, props.getOrDefault("count", 5));
		assertEquals(5, props.getOrDefault("word", 5));
		assertEquals(5, props.getOrDefault("missing", 5));
		// The double getter accepts exponent notation: 1e3 gives 1000.0.
		assertEquals(1000.0, props.getOrDefault("ratio", 2.0), 0.0);
		// An empty value is still present, so the empty string wins over the default.
		assertEquals("", props.getOrDefault("empty", "def"));
		assertEquals("def", props.getOrDefault("missing", "def"));
		// Upper-case TRUE counts as true, while abc does not; isValue compares the stored text
		// with the given one.
		assertTrue(props.isTrue("flag"));
		assertFalse(props.isTrue("word"));
		assertTrue(props.isValue("word", "abc"));

		props.put("word", "changed");
		props.save();
		assertEquals("changed", new PropertyService(file.getPath()).get("word"));
	}

	@Test
	public void missingFileGivesEmptySettingsThatSaveWrites() throws Exception {
		// neither the given file nor target/classes/client.properties under the working directory
		String dir = System.getProperty("user.dir");
		// user.dir is pointed at the temporary folder so the fallback location resolves there, and
		// finally restores it even if the constructor throws.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		PropertyService props;
		try {
			props = new PropertyService(new File(tmp.getRoot(), "client.properties").getPath());
		} finally {
			System.setProperty("user.dir", dir);
		}
		assertNull(props.get("word"));
		assertEquals(5, props.getOrDefault("count", 5));
		assertFalse(props.isTrue("flag"));

		props.put("word", "new");
		props.save();
		// Saving the empty settings writes to target/classes/client.properties under that folder
		// instead of the path given.
		assertEquals("new", new PropertyService(new File(tmp.getRoot(), "target/classes/client.properties").getPath()).get("word"));
	}
}
