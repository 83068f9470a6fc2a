/*
 * Supplies Facebook login settings: the fb prefix picks its keys from auth.properties, the email
 * scope is requested, and the Graph me call asks only for the id, name and email fields that
 * OAuthProvider reads.
 */
package com.oe.common.oauth;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.core.builder.api.DefaultApi20;

public class FacebookProvider extends OAuthProvider {

	private static final String PROTECTED_RESOURCE_URL = "https://graph.facebook.com/me/?fields=id,name,email";

	public FacebookProvider() {
		super("fb");
	}

	@Override
	public String getProtectedURL() {
		return PROTECTED_RESOURCE_URL;
	}

	@Override
	public String getScope() {
		return "email";
	}

	@Override
	public DefaultApi20 getProviderAPI() {
		return FacebookApi.instance();
	}
}
