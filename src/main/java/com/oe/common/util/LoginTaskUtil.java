/*
 * Refreshes expired OAuth tokens for the two logins held in LoginContext, the authenticated and
 * the unauthenticated user. Each stored LoginData stays untouched unless its expiration has passed
 * and a refresh-token request to the configured "auth.url" succeeds. In that case the LoginData
 * built by LoginData.refresh replaces it.
 */
package com.oe.common.util;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;

import java.time.Instant;
import java.util.Collections;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTaskUtil {

	private static final Logger log = LoggerFactory.getLogger(LoginTaskUtil.class);

	public static void freshenAuthenticated() {
		// The context is updated only when a refreshed LoginData comes back; an unneeded or failed
		// refresh keeps the old one.
		freshen(LoginContext.inst().getAuthUser()).ifPresent(d->{
			LoginContext.inst().setAuthUser(d);
		});
	}

	public static void freshenUnauthenticated() {
		freshen(LoginContext.inst().getUnAuthUser()).ifPresent(d->{
			LoginContext.inst().setUnAuthUser(d);
		});
	}

	private static Optional<LoginData> freshen(LoginData old) {
		// No data or no expiration means there is nothing to refresh, and a future expiration
		// means the token is still valid.
		if (old == null || old.getAuthExpiration() == null || old.getAuthExpiration().isAfter(Instant.now())) {
			return Optional.empty();
		}
		return refreshAuthToken(old);
	}

	@SuppressWarnings("unchecked")
	private static Optional<LoginData> refreshAuthToken(LoginData old) {
		log.info("Refreshing oauth token");
		Client client = ClientBuilder.newBuilder().
				withConfig(new RestClientConfig()).
				register(new RestClient.LoggingClientRequestFilter(null)).
				register(new RestClient.LoggingClientResponseFilter()).
				build();
		WebTarget target = client.target(ServiceUtil.get(IPropertyService.class).get("auth.url")).path("");
		// The form carries grant_type refresh_token and the stored refresh token, while the old
		// access token is sent as Bearer authorization.
		MultivaluedStringMap formData = new MultivaluedStringMap();
		formData.put("grant_type", Collections.singletonList("refresh_token"));
		formData.put("refresh_token", Collections.singletonList(old.getRefreshToken()));

		Response response = target.request(MediaType.APPLICATION_JSON_TYPE)
				.header("Content-Type", "x-www-form-urlencoded")
				.header("Authorization", "Bearer " + old.getAuthToken())
				.post(Entity.form(formData));

		// Only status 200 counts as success; any other status is logged and yields empty.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			log.error("refresh token", response);
			return Optional.empty();
		}

		JSONObject json = new JSONObject(response.readEntity(String.class));
		LoginData loginData = LoginData.refresh(old, json);
		log.info("auth token refresh successful.");
		return Optional.of(loginData);
	}
}
