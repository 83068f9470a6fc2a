/*
 * Supplies Google login settings: the google prefix picks its keys from auth.properties, only the
 * userinfo email scope is requested, and the profile is read as JSON from the userinfo endpoint.
 */
package com.oe.common.oauth;

import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.api.DefaultApi20;

public class GoogleProvider extends OAuthProvider {

	private static final String PROTECTED_RESOURCE_URL = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json";

	public GoogleProvider() {
		super("google");
	}

	@Override
	public String getScope() {
		return "https://www.googleapis.com/auth/userinfo.email";
	}

	@Override
	public String getProtectedURL() {
		return PROTECTED_RESOURCE_URL;
	}

	@Override
	public DefaultApi20 getProviderAPI() {
		return GoogleApi20.instance();
	}
}
