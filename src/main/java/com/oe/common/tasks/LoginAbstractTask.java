/*
 * Shared password login for the two login tasks. login() builds its own JAX-RS client with logging
 * filters and HTTP basic credentials, posts a password-grant form to the configured "auth.url",
 * and takes the access token from the reply. It then uses that token to fetch the user's own
 * record from "v1/users/self". Both JSON replies are combined into a LoginData, which the subclass
 * stores.
 */
package com.oe.common.tasks;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;
import com.oe.common.services.RestClientException;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.ServiceUtil;

import java.util.Collections;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoginAbstractTask extends CommonTask<Void> {
	private final static Logger log = LoggerFactory.getLogger(LoginAbstractTask.class);
	protected String username;
	protected String password;

	public LoginAbstractTask(String taskName, String username, String password) {
		super(taskName, "run");
		this.username = username;
		this.password = password;
	}

	protected LoginData login() throws Exception {
		// Create an HTTP client that's authenticated using user name and password
		Client client = ClientBuilder.newBuilder().withConfig(new RestClientConfig())
				.register(new RestClient.LoggingClientRequestFilter(null))
				.register(new RestClient.LoggingClientResponseFilter())
				.register(HttpAuthenticationFeature.basic(username, password)).build();

		// The endpoint comes from the "auth.url" property; path("") adds no segment.
		WebTarget path = client.target(ServiceUtil.get(IPropertyService.class).get("auth.url")).path("");
		MultivaluedStringMap formData = new MultivaluedStringMap();
		formData.put("grant_type", Collections.singletonList("password"));
		formData.put("username", Collections.singletonList(username));
		formData.put("password", Collections.singletonList(password));
		Response response = path.request(MediaType.APPLICATION_JSON_TYPE).header("Content-Type", "x-www-form-urlencoded")
				.post(Entity.form(formData));

		// Only status 200 counts as success here. Any other code is reported to the user as a bad
		// password.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			log.error(username + "login failed because: " + response.toString());
			throw new Exception(Res.get("login.login.bad.password"));
		}

		JSONObject authJson = new JSONObject(response.readEntity(String.class));
		// getString throws JSONException if the reply lacks "access_token".
		String authToken = authJson.getString("access_token");

		// This call goes through HttpUtil with the new token, not through the basic-auth client
		// above, and it accepts any 2xx status.
		Response respSelf = HttpUtil.buildRequest("v1/users/self", authToken).get();
		if (!respSelf.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
			// Sets the task's message for any bound UI before failing.
			updateMessage("Error. Status: " + respSelf.getStatusInfo());
			log.error("Error getting user info in: " + respSelf.toString());
			throw new RestClientException("Can't get user info");
		}

		JSONObject userJson = new JSONObject(respSelf.readEntity(String.class));
		LoginData loginData = new LoginData(authJson, userJson);
		log.info(username + " login successful.");
		return loginData;
	}
}
