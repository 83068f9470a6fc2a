package com.oe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.RestClient;

import backend.BackendStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginTaskUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anExpiredTokenIsRefreshed() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		BackendStore store = TestEnvironment.backend().getStore();
		store.setTokenLifetimeSeconds(1);
		try {
			TestEnvironment.login("bob@example.com", "bob-pass-22");
		} finally {
			store.setTokenLifetimeSeconds(3600);
		}
		LoginData old = LoginContext.inst().getAuthUser();
		FxTestSupport.waitUntil(LoginContext.inst()::isExpired, 5_000);

		LoginTaskUtil.freshenAuthenticated();
		LoginData fresh = LoginContext.inst().getAuthUser();
		assertNotEquals(old.getAuthToken(), fresh.getAuthToken());
		assertFalse(LoginContext.inst().isExpired());
		assertEquals(102, LoginContext.inst().getCurrentUserId());
		// the stand-in takes the new token
		assertNotNull(RestClient.getInstance().getUsers());
	}
}
