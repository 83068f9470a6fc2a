/*
 * Writes each given key and string value to the server with the authenticated token and returns
 * the pairs that were written.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.HashMap;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This task writes properties. Each property is first sent with a PUT request;
// if that fails, it is sent with a POST request.

public class PropSetManyTask extends CommonTask<HashMap<String, String>> {
	private final static Logger log = LoggerFactory.getLogger(PropSetManyTask.class);

	private HashMap<String, String> newValues;

	public PropSetManyTask(HashMap<String, String> newValues) {
		super("PropSetManyTask", "write", "many");
		this.newValues = newValues;
	}

	@Override
	public HashMap<String, String> call() throws Exception {
		HashMap<String, String> values = new HashMap<>();

		LoginTaskUtil.freshenAuthenticated();
		String authToken = LoginContext.inst().getAuthUser().getAuthToken();

		String POSTURL = api_url + "properties";

		// Write the properties
		for (String k : newValues.keySet()) {
			// Try the PUT request first.
			String PUTURL = api_url + "properties/" + k;
			// Both tries send the same body. For example, key "a" with "1" gives
			// {"key":"a","property_type":"string","string_value":"1"}, sent by PUT to
			// "/v1/properties/a" or by POST to "/v1/properties".
			JSONObject json = new JSONObject();
			json.put("key", k);
			json.put("property_type", "string");
			json.put("string_value", newValues.get(k));

			try {
				Response response = HttpUtil.buildRequest(PUTURL, authToken)
						.put(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));

				HttpUtil.getResult(response, true);
				values.put(k, newValues.get(k));
			} catch (Exception ex) {
				try {
					Response response = HttpUtil.buildRequest(POSTURL, authToken)
							.post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
					HttpUtil.getResult(response, true);
					values.put(k, newValues.get(k));
				} catch (Exception ex2) {
					log.error("Cannot write key=" + k + " value=" + newValues.get(k));
					// Rethrowing ends the loop, so the remaining keys are not attempted and the
					// task fails. Keys written earlier stay on the server.
					throw ex2;
				}
			}
		}

		return values;
	}
}
