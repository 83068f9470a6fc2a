/*
 * Maps the from prefix of a redirect to a provider class; only "fb" and "google" are known, and
 * any other prefix returns null.
 */
package com.oe.common.oauth;

enum Provider {
	FACEBOOK(FacebookProvider.class),
	GOOGLE(GoogleProvider.class)
	;

	Class<? extends OAuthProvider> providerClass;

	Provider(Class<? extends OAuthProvider> clazz) {
		this.providerClass = clazz;
	}

	public static Provider getProvider(String from) {
		switch (from) {
			case "fb":
				return Provider.FACEBOOK;
			case "google":
				return Provider.GOOGLE;
			default:
				return null;
		}
	}
}
