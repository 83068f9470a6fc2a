/*
 * Holds the tokens from an authentication response together with the user built from user JSON.
 * refresh returns a new object that shares the old user but has fresh tokens, leaving the old
 * object unchanged. The role is looked up on first request and kept.
 */
package com.oe.common.model;

import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.util.ServiceUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

public class LoginData {
    private String authToken;

    private Instant authExpiration;

    private String refreshToken;

    private Person user;

    private Role role;

    private LoginData() {
        // this constructor is private so it can only be used to create a copy of the object when
        // refreshing the authToken
    }

    public LoginData(JSONObject authJson, JSONObject userJson) {
        setAuthAttributes(authJson);
        setUserAttributes(userJson);
    }

    public static LoginData refresh(LoginData old, JSONObject authJson) {
        // The role is not copied, so the refreshed object looks it up again when first asked.
        LoginData d = new LoginData();
        d.user = old.user;
        d.setAuthAttributes(authJson);

        return d;
    }

    public void setAuthAttributes(JSONObject authJson) {
        // A missing or non-string key throws JSONException. Fields assigned before the failing key
        // keep their new values.
        authToken = authJson.getString("access_token");
        refreshToken = authJson.getString("refresh_token");
        // Expiry is measured from the local clock at parse time; for example, expires_in 3600
        // gives one hour from now.
        authExpiration = Instant.now().plus(authJson.getInt("expires_in"), ChronoUnit.SECONDS);
    }

    private void setUserAttributes(JSONObject userJson) {
        user = new Person(userJson);
    }

    public String getAuthToken() {
        return authToken;
    }

    public Instant getAuthExpiration() {
        return authExpiration;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Person getUser() {
        return user;
    }

    public Role getRole() {
        if (role == null) {
            RoleReferenceService roleService = ServiceUtil.get(RoleReferenceService.class);
            // A role ID of 0 means no role and yields null. Because null is not kept, this check
            // is repeated on every call.
            role = user.getRoleId() != 0L ? roleService.getByID(user.getRoleId()).getRole() : null;
        }

        return role;
    }
}
