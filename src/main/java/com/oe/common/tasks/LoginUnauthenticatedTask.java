/*
 * Logs in with the given credentials and stores the result as LoginContext's unauthenticated user.
 * The user-state, password and new-user request tasks send that user's token. The task returns
 * null.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUnauthenticatedTask extends LoginAbstractTask {
	private final static Logger log = LoggerFactory.getLogger(LoginUnauthenticatedTask.class);

	public LoginUnauthenticatedTask(String username, String password) {
		super("LoginUnauthenticatedTask", username, password);
	}

	@Override
	public Void call() throws Exception {
		LoginData loginData = login();

		LoginContext.inst().setUnAuthUser(loginData);

		return null;
	}
}
