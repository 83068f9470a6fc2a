/*
 * Reads a user's account state from the user_state field of a server JSON reply.
 */
package com.oe.common.model;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum UserState {
	UserExists, AwaitingApprovals, PasswordReset, NoUser, Rejected, Deactivated;

	private static final Logger log = LoggerFactory.getLogger(UserState.class);

	public static UserState fromJson(JSONObject json) {
		// getString throws when user_state is absent.
		String userStateStr = json.getString("user_state");
		if(userStateStr.equals("user_exists")) {
			return UserExists;
		} else if (userStateStr.equals("awaiting_approval")) {
			return AwaitingApprovals;
		} else if(userStateStr.equals("password_reset")) {
			return PasswordReset;
		} else if(userStateStr.equals("no_user")) {
			return NoUser;
		} else if (userStateStr.equals("approval_rejected")) {
			return Rejected;
		} else if (userStateStr.equals("deactivated")) {
			return Deactivated;
		}

		// Any other value is logged and mapped to null, so callers must handle null.
		log.error("Unknown user_state received from server: " + userStateStr);

		return null;
	}
}
