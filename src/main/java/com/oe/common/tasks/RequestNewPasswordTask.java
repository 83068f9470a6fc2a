/*
 * Asks the server to start a password reset for an email by sending it as a form PUT to
 * "/v1/users/new_password_request". The request is authorized with the unauthenticated session's
 * token.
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

public class RequestNewPasswordTask extends CommonTask<Void> {
	private final static Logger log = LoggerFactory.getLogger(RequestNewPasswordTask.class);

	private String email;

	public RequestNewPasswordTask(String email) {
		// The email forms the task name, for example "RequestNewPasswordTask-request-<email>".
		super("RequestNewPasswordTask", "request", email);
		this.email = email;
	}

	@Override
	protected Void call() throws Exception {
		String URL = api_url + "users/new_password_request";

		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("email", email);

		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();

		Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));

		// The body is discarded. The task returns null once the request completes without
		// throwing.
		HttpUtil.getResult(response, true);

		return null;
	}

}
