/*
 * Loads every server property as a map from key to string value, using the authenticated session's
 * token.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This task reads all properties from the server.

public class PropGetAllTask extends CommonTask<HashMap<String, String>> {
	private final static Logger log = LoggerFactory.getLogger(PropGetAllTask.class);

	public PropGetAllTask() {
		super("PropGetAllTask", "request", "all");
	}

	@Override
	public HashMap<String, String> call() throws Exception {
		HashMap<String, String> values = new HashMap<>();

		String URL = api_url + "properties";
		// Left empty, so the GET carries no query parameters.
		HashMap<String, String> map = new HashMap<>();

		LoginTaskUtil.freshenAuthenticated();
		String authToken = LoginContext.inst().getAuthUser().getAuthToken();

		Response response = HttpUtil.buildRequest(URL, map, authToken).get();
		// The whole response body must be a JSON array.
		JSONArray jsonArray = new JSONArray(HttpUtil.getResult(response));

		for (int i = 0; i < jsonArray.length(); i++) {
			// Each array element must be a JSON object for this cast.
			JSONObject json = (JSONObject) jsonArray.get(i);
			// Entries without a key or a string value are skipped. If a key repeats, the last
			// value seen is kept.
			if (!json.has("key") || !json.has("string_value")) {
				continue;
			}
			values.put(json.getString("key"), json.getString("string_value"));
		}

		return values;
	}
}
