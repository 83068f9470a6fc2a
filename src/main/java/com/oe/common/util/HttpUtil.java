/*
 * Sends JSON requests to the configured API and turns each response into its body text or an
 * exception with a readable message. Callers get an invocation from a buildRequest overload, run
 * it, and hand the Response to getResult. On a non-2xx status, getResult joins the parts of the
 * server's error JSON and appends the reason phrase, which formatStandardError may swap for Res
 * text. A success body is still checked for an "error" key.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {

	public static final String UTF8 = "UTF-8";
	
	public static String getResult(Response response) throws Exception {
		return getResult(response, false);
	}
		@SuppressWarnings("rawtypes")
	public static String getResult(Response response, boolean allowNull) throws Exception {
		String res = response.readEntity(String.class);
		if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
			// Error bodies that don't start with "{" give an exception carrying only the reason
			// phrase.
			if (res != null && res.startsWith("{")) {
				StringBuilder text = new StringBuilder();
				JSONObject resObject = new JSONObject(res);
				// Each entry of an error "response" array adds its "params" array and then its
				// "messages". Those may be an array, an object mapping fields to message arrays,
				// or a plain string. If "response" is not an array, only the reason phrase
				// remains.
				if (resObject.has("response_type") && resObject.getString("response_type").equals("error")) {
					if (resObject.get("response") instanceof JSONArray) {
						JSONArray array = resObject.getJSONArray("response");
						for (int i = 0; i < array.length(); i++) {
							JSONObject error = array.getJSONObject(i);
							text.append(error.getJSONArray("params").toString()).append("\n");
							if (error.get("messages") instanceof JSONArray) {
								text.append(error.getJSONArray("messages").toString()).append("\n");
							} else if (error.get("messages") instanceof JSONObject) {
								JSONObject msgObj = error.getJSONObject("messages");
								// For {"email":["has already been taken"]} this adds the line
								// "email has already been taken"; non-string array elements are
								// skipped.
								for (String key : msgObj.keySet()) {
									if (msgObj.get(key) instanceof JSONArray) {
										text.append(key).append(" ");
										JSONArray messages = (JSONArray) msgObj.get(key);
										for (int k = 0; k < messages.length(); k++) {
											if (messages.get(k) instanceof String) {
												text.append(messages.get(k).toString());
											}
										}
										text.append("\n");
									} else {
										text.append(key + " unexpected error format.");
									}

								}
							} else {
								text.append(error.getString("messages")).append("\n");
							}
						}
					}
				} else {
					// Without response_type "error", the "response" value is used, or an empty
					// line when it is absent.
					text.append(resObject.optString("response")).append("\n");
				}
				text.append(formatStandardError(response.getStatusInfo().getReasonPhrase()));

				// check for email already taken
				if (text.toString().contains("email") && text.toString().contains("has already been taken")){
					// The assembled text is dropped and replaced by the single Res message, so the
					// raw field list never reaches the caller.
					text.setLength(0);
					text.append(Res.get("httputil.error.email.taken"));
				}

				throw new Exception(text.toString());
			} else {
				throw new Exception(response.getStatusInfo().getReasonPhrase());
			}
		} else {
			// this isn't an error when we allow null
			if (allowNull && res != null && res.equals("null")) {
				return null;
			}
			// Bodies that don't start with "[" are parsed as an object, so a success status with
			// an "error" key still throws; array bodies skip this check.
			if (res != null && !res.startsWith("[")){
			JSONObject jsonObject = new JSONObject(res);
			if (jsonObject.has("error")){
				throw new Exception(jsonObject.getString("error"));
			}
			}
			return res;
		}
	}


	/**
	 * Each call builds a new Client with RestClientConfig and the logging filters, and the request
	 * filter also gets the map. Every map entry becomes a query parameter, and the request asks
	 * for JSON and carries the token as a Bearer Authorization header.
	 */
	public static Invocation.Builder buildRequest(String requestPath, Map<String, String> params, String authToken)
			throws NotLoggedInException {
		IPropertyService properties = ServiceUtil.get(IPropertyService.class);
		String apiURL = properties.get("api.url");

		Client client = ClientBuilder.newBuilder().withConfig(new RestClientConfig() ).
				register(new RestClient.LoggingClientRequestFilter(params)).register(new RestClient.LoggingClientResponseFilter()).build();

		WebTarget target = client.target(apiURL).path(requestPath);
		if (params != null) {
			for (String s : params.keySet()) {
				target = target.queryParam(s, params.get(s));
			}
		}

		return target.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + authToken);
	}
	

	
	public static Invocation.Builder buildRequest(String requestPath, String authToken)
			throws NotLoggedInException {
		IPropertyService properties = ServiceUtil.get(IPropertyService.class);
		String apiURL = properties.get("api.url");

		Client client = ClientBuilder.newBuilder().withConfig(new RestClientConfig() ).
				register(new RestClient.LoggingClientRequestFilter()).register(new RestClient.LoggingClientResponseFilter()).build();

		WebTarget target = client.target(apiURL).path(requestPath);

		return target.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + authToken);
	}

	/**
	 * Any reason phrase containing "unauthorized", in any letter case, becomes the Res message;
	 * others pass through unchanged.
	 */
	private static String formatStandardError(String rawError) {
		String lower = rawError.toLowerCase();
		if (lower.contains("unauthorized")) {
			return Res.get("httputil.error.unauthorized");
		}
		return rawError;
	}

}
