/*
 * Base for each login provider. Subclasses supply the scope, profile URL and scribejava API. The
 * keys, secret, display name, callback and candidate ports come from a shared auth.properties,
 * looked up under the provider's prefix. Profile fields are read as strings named name, email and
 * id, and subclasses may override how each is read.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth.OAuthService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

public abstract class OAuthProvider {
	private String prefix;
	private Properties props;

	public abstract String getScope();
	public abstract String getProtectedURL();

	public abstract DefaultApi20 getProviderAPI();

	public String getName(JSONObject profile) {
		return profile.getString("name");
	}

	public String getEmail(JSONObject profile) {
		return profile.getString("email");
	}

	public String getId(JSONObject profile) {
		return profile.getString("id");
	}

	String getPrefix() {
		return prefix;
	}
	public String getProviderName() {
		return props.getProperty(prefix +  ".name");
	}

	private String getCallback() {
		return props.getProperty("callback") + prefix;
	}

	/**
	 * The auth.ports value is a comma-separated list, tried in order by AuthServer.
	 */
	String[] getPorts() {
		return props.getProperty("auth.ports").split(",");
	}

	private OAuthProvider() {} // prevent usage of default constructor

	/**
	 * Utility constructor to get shared auth.properties
	 */
	OAuthProvider(String prefix) {
		this.prefix = prefix;
		this.props = new Properties();
		// The relative name resolves against the runtime subclass's package, so every provider
		// here reads the same file; on IOException the properties stay empty.
		try (InputStream in = getClass().getResourceAsStream("auth.properties")) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	OAuthService getService() {
		ServiceBuilder builder = new ServiceBuilder()
				.apiKey(getAppKey())
				.apiSecret(getSecret())
				.callback(getCallback());
		if(getScope() != null) {
			builder = builder.scope(getScope());
		}
		return builder.build(getProviderAPI());
	}

	String getAppKey() {
		return props.getProperty(prefix + ".appkey");
	}

	String getSecret() {
		return props.getProperty(prefix + ".secret");
	}
}
