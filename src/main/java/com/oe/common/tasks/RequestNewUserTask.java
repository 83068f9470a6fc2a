/*
 * Asks the server for a new account by sending an email and a manager name as a form PUT to
 * "/v1/users/new_user_request". The request is authorized with the unauthenticated session's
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

public class RequestNewUserTask extends CommonTask<Void> {
	private final static Logger log = LoggerFactory.getLogger(RequestNewUserTask.class);

	private String email;
	private String manager_name;

	public RequestNewUserTask(String email, String manager_name) {
		// Both values join the task name, so "x@y" and "m" give
		// "RequestNewUserTask-request-x@y-m".
		super("RequestNewUserTask", "request", email + "-" + manager_name);
		this.email = email;
		this.manager_name = manager_name;
	}

	@Override
	protected Void call() throws Exception {
		String URL = api_url + "users/new_user_request";

		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("email", email);
		map.putSingle("manager_name", manager_name);

		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();

		Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));

		// The body is discarded. A null result means the request completed without throwing.
		HttpUtil.getResult(response, true);

		return null;
	}
}
