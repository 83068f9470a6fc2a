/*
 * Maps login providers to enum constants. Each constant's string value is used for lookups and as
 * the suffix of the resource key that supplies its display text.
 */
package com.oe.common.model;

import com.oe.common.bundles.Res;

import java.util.Arrays;

import org.json.JSONObject;

public enum AuthService {
    OE("oe_server"), Google("google"), GitHub("github");

    private final String  stringValue;

    AuthService(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getText() {
        if (stringValue == null) {
            return Res.get("login.authservice.oe_server");
        }
        return Res.get("login.authservice." + stringValue);
    }

    /**
     * A null value yields OE, but an unrecognised value yields null.
     */
    public static AuthService getByStringValue(String value) {
        if (value == null) {
            return AuthService.OE;
        }
        return Arrays
                .stream(AuthService.values())
                .filter(s -> value.equals(s.stringValue))
                .findFirst()
                .orElse(null);
    }

    /**
     * This compares against localised text, so the result depends on the active resource bundle;
     * no match gives null.
     */
    public static AuthService getByText(String text) {
        return Arrays
                .stream(AuthService.values())
                .filter(s -> s.getText().equals(text))
                .findFirst()
                .orElse(null);
    }

    public static AuthService fromJson(JSONObject json) {
        if (json.isNull("provider")) {
            return OE;
        }
        // Comparison is case-insensitive after lower-casing. "google_oauth2" maps to Google even
        // though its string value is "google", and any unrecognised provider falls back to OE.
        String service = json.getString("provider").toLowerCase();
        switch (service) {
        case "google_oauth2":
            return Google;
        case "github":
            return GitHub;
        case "oe_server":
            return OE;
        default:
            return OE;
        }
    }
}
