/*
 * Logs in with the given credentials and stores the result as LoginContext's authenticated user.
 * The Void task returns null, and a failed login leaves the context unchanged.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginAuthenticatedTask extends LoginAbstractTask {
	private final static Logger log = LoggerFactory.getLogger(LoginAuthenticatedTask.class);

	public LoginAuthenticatedTask(String username, String password) {
		super("LoginAuthenticatedTask", username, password);
	}

	@Override
	public Void call() throws Exception {
		LoginData loginData = login();

		LoginContext.inst().setAuthUser(loginData);

		return null;
	}
}
