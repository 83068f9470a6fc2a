/*
 * Supplies GitHub login settings: the github prefix picks its keys from auth.properties, the user
 * scope is requested, and the profile comes from the authenticated-user endpoint.
 */
package com.oe.common.oauth;

import com.github.scribejava.apis.GitHubApi;
import com.github.scribejava.core.builder.api.DefaultApi20;

public class GitHubProvider extends OAuthProvider {
	private static final String PROTECTED_RESOURCE_URL = "https://api.github.com/user";

	public GitHubProvider() {
		super("github");
	}

	@Override
	public String getScope() {
		return "user";
	}

	@Override
	public String getProtectedURL() {
		return PROTECTED_RESOURCE_URL;
	}

	@Override
	public DefaultApi20 getProviderAPI() {
		return GitHubApi.instance();
	}
}
