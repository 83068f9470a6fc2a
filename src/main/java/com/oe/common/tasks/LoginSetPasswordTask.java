/*
 * Sets a new password for an email by sending the email, the password and a password auth token as
 * a form PUT to "/v1/users/set_password". The request is authorized with the unauthenticated
 * session's token.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSetPasswordTask extends CommonTask<Void> {
	private final static Logger log = LoggerFactory.getLogger(LoginSetPasswordTask.class);

	/**
	 * Sent in the form body. The request header uses the separate unauthenticated-session token.
	 */
	private String pwAuthToken;
	private String email;
	private String password;

	public LoginSetPasswordTask(String pwAuthToken, String email, String password) {
		super("LoginSetPasswordTask", "set", email);
		this.pwAuthToken = pwAuthToken;
		this.email = email;
		this.password = password;
	}

	@Override
	protected Void call() throws Exception {
		String URL = api_url + "users/set_password";

		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("email", email);
		map.putSingle("password", password);
		map.putSingle("auth_token", pwAuthToken);

		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();

		Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));

		// The body is discarded. The task returns null once this call completes without throwing.
		HttpUtil.getResult(response, true);
		return null;
	}

}
