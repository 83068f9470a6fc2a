package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A refusal with its HTTP status. The body has the error shape the client reads:
 * {@code response_type}/{@code response} for HttpUtil.getResult and {@code error} for
 * RestProjectServer; a field error reads "field message", e.g. "email has already been taken".
 */
final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;
    final String field;
    /** For the token endpoint: the OAuth2 error code, e.g. invalid_grant. */
    final String oauthCode;

    ApiError(int status, String message, String field) {
        super(field == null ? message : field + " " + message);
        this.status = status;
        this.field = field;
        this.oauthCode = null;
    }

    private ApiError(int status, String oauthCode, String description, boolean oauth) {
        super(description);
        this.status = status;
        this.field = null;
        this.oauthCode = oauthCode;
    }

    /** A token endpoint refusal, answered as {"error": code, "error_description": ...}. */
    static ApiError oauth(int status, String code, String description) {
        return new ApiError(status, code, description, true);
    }

    JSONObject toJson() {
        if (oauthCode != null) {
            return new JSONObject().put("error", oauthCode).put("error_description", getMessage());
        }
        JSONObject item = new JSONObject();
        if (field == null) {
            item.put("params", new JSONArray());
            item.put("messages", new JSONArray().put(getMessage()));
        }
        else {
            String message = getMessage().substring(field.length() + 1);
            item.put("params", new JSONArray().put(field));
            item.put("messages", new JSONObject().put(field, new JSONArray().put(message)));
        }
        return new JSONObject()
                .put("response_type", "error")
                .put("response", new JSONArray().put(item))
                .put("error", getMessage());
    }
}
