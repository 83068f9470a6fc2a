/*
 * Checks LoginTaskUtil's refresh of an expired session: one test refreshes successfully, and the
 * other has the refresh refused and the login dialog closed by the test. expiredLogin builds the
 * starting state both tests need: the second user logged in with a token that has already expired.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.ui.dialogs.LoginPasswordDialog;

import backend.BackendStore;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.stage.Window;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginTaskUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Logs bob in with a token that lives one second and answers his login once it has expired. */
	private LoginData expiredLogin() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		BackendStore store = TestEnvironment.backend().getStore();
		// A one-second token lifetime makes the session expire almost at once; finally restores an
		// hour for later logins.
		store.setTokenLifetimeSeconds(1);
		try {
			TestEnvironment.login("bob@example.com", "bob-pass-22");
		} finally {
			store.setTokenLifetimeSeconds(3600);
		}
		// Waits until the client itself sees the session as expired.
		FxTestSupport.waitUntil(LoginContext.inst()::isExpired, 5_000);
		return LoginContext.inst().getAuthUser();
	}

	@Test
	public void anExpiredTokenIsRefreshed() throws Exception {
		LoginData old = expiredLogin();
		LoginTaskUtil.freshenAuthenticated();
		LoginData fresh = LoginContext.inst().getAuthUser();
		assertNotEquals(old.getAuthToken(), fresh.getAuthToken());
		assertFalse(LoginContext.inst().isExpired());
		// The refreshed session still belongs to user 102.
		assertEquals(102, LoginContext.inst().getCurrentUserId());
		// the stand-in takes the new token
		assertNotNull(RestClient.getInstance().getUsers());
	}

	@Test
	public void aRefusedRefreshEndsInTheLoginDialog() throws Exception {
		LoginData used = expiredLogin();
		LoginTaskUtil.freshenAuthenticated();
		// the stand-in refuses the refresh token that the refresh above used up
		LoginContext.inst().setAuthUser(used);
		AtomicBoolean cancelled = new AtomicBoolean();
		// checkLogin shows the login dialog modally, so it is started without waiting; cancelled
		// is set when it gives up with NotLoggedInException.
		FxTestSupport.startOnFx(() -> {
			try {
				RestClient.getInstance().checkLogin();
			} catch (NotLoggedInException e) {
				cancelled.set(true);
			}
		});
		// the user closes the login dialog
		AtomicBoolean shown = new AtomicBoolean();
		// Each poll looks on the FX thread for a showing login dialog and hides it, until
		// checkLogin has given up.
		FxTestSupport.waitUntil(() -> {
			FxTestSupport.startOnFx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot() instanceof LoginPasswordDialog)
				.findFirst().ifPresent(w -> {
					shown.set(true);
					w.hide();
				}));
			return cancelled.get();
		}, 10_000);
		assertTrue(shown.get());
		// Closing the dialog leaves the user logged out.
		assertFalse(LoginContext.inst().isLoggedIn());
	}
}
