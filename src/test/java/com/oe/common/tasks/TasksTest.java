/*
 * Four tests of the task layer. Two call login-dependent tasks directly on the test thread:
 * user-state lookups for seeded addresses, and writing properties with PropSetManyTask and reading
 * them with PropGetAllTask. Two go through TaskUtil's scheduling: a dependency chain whose first
 * task throws, and a lock check that runs while another thread removes scheduled tasks.
 * LoginContext is cleared before each test so no earlier login carries over.
 */
package com.oe.common.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.util.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;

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
		// Besides the state, the lookup records which auth service holds the account, OE here.
		assertEquals(UserState.UserExists, alice.call());
		assertEquals(AuthService.OE, alice.getAuthService());
		assertEquals(UserState.AwaitingApprovals, new GetUserStateTask("carol@example.com").call());
		assertEquals(UserState.Rejected, new GetUserStateTask("dave@example.com").call());
		// An address the server does not know answers NoUser instead of failing.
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
		// The second call updates the key that now exists; each call answers a map equal to the
		// one given.
		assertEquals(values, new PropSetManyTask(values).call());
		assertEquals("blue", new PropGetAllTask().call().get("tasks.test.colour"));
	}

	@Test
	public void aChainWhoseFirstTaskFailsEndsInOnError() throws Exception {
		FxTestSupport.startFx();
		CommonTask<Void> first = chainTask("first", true);
		CommonTask<Void> second = chainTask("second", false);
		CommonTask<Void> third = chainTask("third", false);
		// second waits on first, and third waits on second.
		second.setDependency(first);
		third.setDependency(second);
		CompletableFuture<List<CommonTask>> failed = new CompletableFuture<>();
		// The success callback completes with an empty list and the error callback with the failed
		// tasks, so the future tells which way the chain ended.
		TaskUtil.startAllTasks(FXCollections.<CommonTask>observableArrayList(first, second, third), () -> failed.complete(List.of()), failed::complete);
		// completeOnTimeout makes a chain that never ends answer null after ten seconds, so the
		// assertion fails instead of blocking.
		assertEquals("the chain's callback names the failed task", List.of(first), failed.completeOnTimeout(null, 10, TimeUnit.SECONDS).get());
	}

	@Test
	public void aLockCheckReadsTheScheduledTasksWhileAnotherThreadDropsThem() throws Exception {
		FxTestSupport.startFx();
		AtomicBoolean drop = new AtomicBoolean();
		List<CommonTask<?>> pair = new ArrayList<>();
		// Both tasks share drop and the pair list, so the first lock read on either of them
		// removes both.
		pair.add(new ParkedTask(drop, pair));
		pair.add(new ParkedTask(drop, pair));
		pair.forEach(TaskUtil::start);
		CommonTask<Void> probe = chainTask("probe", false);
		// A fresh lock object that no other task can hold.
		probe.setLockObject(new Object());
		// the check reads the pair's lock objects while the other thread drops them
		drop.set(true);
		// alreadyRunning must finish and answer false even though the scheduled set changes while
		// it reads it.
		assertFalse("no other task holds the probe's lock", TaskUtil.alreadyRunning(probe));
	}

	private static CommonTask<Void> chainTask(String name, boolean fails) {
		// The resulting task throws from call when fails is set and otherwise returns null.
		return new CommonTask<Void>("chain", name) {
			@Override
			protected Void call() throws Exception {
				if (fails) {
					throw new Exception(name + " fails");
				}
				return null;
			}
		};
	}

	/**
	 * Never runs, so TaskUtil.start leaves it scheduled; the first time a lock check reads its lock
	 * object, another thread drops its whole pair from the scheduled set.
	 */
	private static class ParkedTask extends CommonTask<Void> {
		private final AtomicBoolean drop;
		private final List<CommonTask<?>> pair;

		ParkedTask(AtomicBoolean drop, List<CommonTask<?>> pair) {
			super("parked", "wait");
			this.drop = drop;
			this.pair = pair;
		}

		@Override
		public Object getLockObject() {
			// getAndSet(false) lets only the first read start the remover.
			if (drop.getAndSet(false)) {
				Thread remover = new Thread(() -> pair.forEach(TaskUtil::removeFromScheduled));
				remover.start();
				try {
					// join makes the removal finish before the lock object is returned, so the
					// caller goes on with the set already changed.
					remover.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return super.getLockObject();
		}

		@Override
		public void run() {
		}

		@Override
		protected Void call() {
			return null;
		}
	}
}
