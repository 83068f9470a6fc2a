/*
 * Asks the server which state the account for an email is in, using the unauthenticated session's
 * token, and returns it as a UserState. The parsed AuthService is kept on the task for
 * getAuthService.
 */
package com.oe.common.tasks;

import com.oe.common.bundles.Res;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserStateTask extends CommonTask<UserState> {
	private final static Logger log = LoggerFactory.getLogger(GetUserStateTask.class);

	private String email;
	private AuthService authService;

	public GetUserStateTask(String email) {
		super("GetUserStateTask", "user_state", email);
		this.email = email;
	}

	@Override
	public UserState call() throws Exception {

		String URL = api_url + "users/user_state";
		HashMap<String, String> map = new HashMap<>();
		map.put("email", URLEncoder.encode(email, "UTF-8"));

		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();

		Response response = HttpUtil.buildRequest(URL, map, authToken).get();
		JSONObject json = new JSONObject(HttpUtil.getResult(response));

		// This is stored before the state check, so getAuthService returns it even when call()
		// then throws.
		this.authService = AuthService.fromJson(json);
		UserState userState = UserState.fromJson(json);
		// Read only for the log message. A missing "user_state" key makes getString throw
		// JSONException first.
		String userStateStr = json.getString("user_state");

		if (userState == null) {
			log.error("Unknown user_state received from server: " + userStateStr);
			throw new Exception(Res.get("tasks.userstate.bad.value"));
		}

		return userState;

	}

	/**
	 * Null until call() has parsed the response.
	 */
	public AuthService getAuthService() {
		return authService;
	}

}
