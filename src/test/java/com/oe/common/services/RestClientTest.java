/*
 * Calls RestClient against the test backend, with settings pointed at it before each test. It
 * lists users by id, sets and loads a boolean file property on the first entry of a user's
 * project, and round-trips an unset string property through JSON on its own.
 */
package com.oe.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.TestEnvironment;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.model.ServerFileProperty.FilePropertyType;
import com.oe.common.project.RestProjectServer;
import com.oe.common.project.ServerResponse;

import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
	}

	@Test
	public void usersAreListedByIdWithTheirNames() throws Exception {
		TestEnvironment.login("alice@example.com", "alice-pass-1");
		// The answer maps each user id, as a string, to that user's full name.
		Properties users = RestClient.getInstance().getUsers();
		assertEquals("Alice Archer", users.get("101"));
		assertEquals("Bob Baker", users.get("102"));
	}

	@Test
	public void filePropertiesAreSetAndLoaded() throws Exception {
		TestEnvironment.login("bob@example.com", "bob-pass-22");
		// The task is run synchronously with run(), so get() returns at once; the first entry's id
		// is the file the property attaches to.
		Task<ServerResponse<List<JSONObject>>> list = new RestProjectServer().retrieveEntries("102", "BobProject");
		list.run();
		long planId = list.get().getValue().get(0).getLong("id");

		// A property that was never set on the file loads as null.
		assertNull(RestClient.loadFileProperty(planId, new ServerFileProperty("reviewed", FilePropertyType.BOOLEAN)));
		ServerFileProperty reviewed = new ServerFileProperty("reviewed", FilePropertyType.BOOLEAN);
		reviewed.setBooleanValue(true);
		// not new, but unknown to the server: the PUT's 404 makes it a POST
		assertTrue(RestClient.setFileProperty(planId, reviewed, false).getBooleanValue());
		// A fresh instance loads the value back, which shows the server stored it and not just the
		// returned object.
		assertTrue(RestClient.loadFileProperty(planId, new ServerFileProperty("reviewed", FilePropertyType.BOOLEAN)).getBooleanValue());
	}

	@Test
	public void aStringPropertyNeverSetReadsBackFromItsJson() {
		ServerFileProperty read = new ServerFileProperty("note", FilePropertyType.STRING);
		read.setStringValue("old");
		// Loading the JSON of a property with no value clears the old string to null instead of
		// keeping it.
		read.loadFromJson(new ServerFileProperty("note", FilePropertyType.STRING).toJson());
		assertNull(read.getStringValue());
	}
}
