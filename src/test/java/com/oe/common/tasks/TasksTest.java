package com.oe.common.tasks;

import static org.junit.Assert.assertEquals;

import com.oe.common.TestEnvironment;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pre-login user-state lookup and the server property tasks against the backend stand-in.
 */
public class TasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		LoginContext.inst().clear();
	}

	@Test
	public void userStateLookupAnswersEachState() throws Exception {
		// the lookup carries the unauthenticated session's token: here a seeded user's
		new LoginUnauthenticatedTask("bob@example.com", "bob-pass-22").call();
		GetUserStateTask alice = new GetUserStateTask("alice@example.com");
		assertEquals(UserState.UserExists, alice.call());
		assertEquals(AuthService.OE, alice.getAuthService());
		assertEquals(UserState.AwaitingApprovals, new GetUserStateTask("carol@example.com").call());
		assertEquals(UserState.Rejected, new GetUserStateTask("dave@example.com").call());
		assertEquals(UserState.NoUser, new GetUserStateTask("nobody@example.com").call());
	}

	@Test
	public void propertiesAreWrittenAndReadBack() throws Exception {
		TestEnvironment.login("alice@example.com", "alice-pass-1");
		HashMap<String, String> values = new HashMap<>();
		values.put("tasks.test.colour", "red");
		// a new key: the PUT is refused and the task posts it
		assertEquals(values, new PropSetManyTask(values).call());
		values.put("tasks.test.colour", "blue");
		assertEquals(values, new PropSetManyTask(values).call());
		assertEquals("blue", new PropGetAllTask().call().get("tasks.test.colour"));
	}
}
