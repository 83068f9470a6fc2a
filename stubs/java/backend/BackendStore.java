package backend;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of the backend stand-in apart from files: users and their states, issued tokens,
 * roles, per-user properties and the error notices received. Everything lives in memory and is
 * lost when the server stops. The public methods are for tests and for development.
 */
public final class BackendStore {

    private static final Logger log = LoggerFactory.getLogger(BackendStore.class);

    public static final String USER_EXISTS = "user_exists";
    public static final String AWAITING_APPROVAL = "awaiting_approval";
    public static final String PASSWORD_RESET = "password_reset";
    public static final String NO_USER = "no_user";
    public static final String APPROVAL_REJECTED = "approval_rejected";
    public static final String DEACTIVATED = "deactivated";
    private static final Set<String> STATES =
            Set.of(USER_EXISTS, AWAITING_APPROVAL, PASSWORD_RESET, APPROVAL_REJECTED, DEACTIVATED);

    /** The domain of the licence-check login, which this stand-in always refuses. */
    static final String LICENCE_DOMAIN = "@unauthenticated-user.example";
    private static final String PROVIDER = "oe_server";
    private static final Duration RESET_CODE_LIFETIME = Duration.ofHours(24);
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** One error report received on v1/notices. */
    public record Notice(UUID id, Instant receivedAt, String apiKey, JSONObject body) {

        public String errorClass() {
            return body.optJSONObject("error", new JSONObject()).optString("class", null);
        }

        public String errorMessage() {
            return body.optJSONObject("error", new JSONObject()).optString("message", null);
        }

        public String userText() {
            return context().optString("user_text", null);
        }

        public String userEmail() {
            return context().optString("user_email", null);
        }

        private JSONObject context() {
            JSONObject request = body.optJSONObject("request", new JSONObject());
            return request.optJSONObject("context", new JSONObject());
        }
    }

    private static final class User {
        final int id;
        final String email;
        String password;
        String firstName;
        String lastName;
        String title;
        int roleId;
        boolean manager;
        String state;
        String managerName;
        String resetCode;
        Instant resetIssuedAt;

        User(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private record Session(String accessToken, String refreshToken, int userId, Instant expiresAt) {
    }

    private final SecureRandom random = new SecureRandom();
    private final FileStore files;
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();
    private final Map<Integer, JSONObject> roles = new LinkedHashMap<>();
    private final Map<Integer, Map<String, JSONObject>> properties = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private int tokenLifetimeSeconds;

    /**
     * @param seed  the seed data (see stubs/resources/backend/users.json): {@code users},
     *              {@code roles}, {@code files}, optional {@code token_lifetime_seconds}
     * @param files the file tree, which gets a home folder for every active user
     */
    BackendStore(JSONObject seed, FileStore files) {
        this.files = files;
        this.tokenLifetimeSeconds = seed.optInt("token_lifetime_seconds", 3600);
        JSONArray seedRoles = seed.optJSONArray("roles", new JSONArray());
        for (int i = 0; i < seedRoles.length(); i++) {
            JSONObject role = seedRoles.getJSONObject(i);
            role.getString("name");
            roles.put(role.getInt("id"), role);
        }
        JSONArray seedUsers = seed.optJSONArray("users", new JSONArray());
        for (int i = 0; i < seedUsers.length(); i++) {
            addSeedUser(seedUsers.getJSONObject(i));
        }
        JSONArray seedFiles = seed.optJSONArray("files", new JSONArray());
        for (int i = 0; i < seedFiles.length(); i++) {
            JSONObject file = seedFiles.getJSONObject(i);
            files.putFile(file.getString("path"), file.getString("filename"), FileStore.utf8(file.getString("text")));
        }
    }

    private void addSeedUser(JSONObject json) {
        String email = normalizeEmail(json.getString("email"));
        if (email.endsWith(LICENCE_DOMAIN)) {
            throw new IllegalArgumentException("Seed user " + email + ": that domain is the licence check, always refused");
        }
        User user = new User(json.optInt("id", nextUserId()), email);
        user.password = json.optString("password", null);
        user.firstName = json.optString("first_name", null);
        user.lastName = json.optString("last_name", null);
        user.title = json.optString("title", null);
        user.roleId = json.optInt("role_id", 0);
        user.manager = json.optBoolean("manager", false);
        user.managerName = json.optString("manager_name", null);
        user.state = json.optString("state", USER_EXISTS);
        if (!STATES.contains(user.state)) {
            throw new IllegalArgumentException("Seed user " + email + ": unknown state " + user.state);
        }
        usersByEmail.put(email, user);
        if (PASSWORD_RESET.equals(user.state)) {
            startReset(user);
        }
        if (hasHome(user)) {
            files.ensureFolder("/users/" + user.id);
        }
    }

    // ---------------------------------------------------------------- tokens

    /** The password grant; the licence-check login is always refused. */
    synchronized JSONObject passwordGrant(String username, String password) {
        String email = normalizeEmail(username);
        if (email.endsWith(LICENCE_DOMAIN)) {
            log.info("Refusing the licence-check login {}: this stand-in has no licences", username);
            throw ApiError.oauth(401, "invalid_grant", "Licence check refused");
        }
        User user = usersByEmail.get(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw ApiError.oauth(401, "invalid_grant", "Wrong email or password");
        }
        if (!USER_EXISTS.equals(user.state)) {
            throw ApiError.oauth(401, "invalid_grant", "User " + email + " is " + user.state);
        }
        log.info("Password grant for {}", email);
        return issue(user.id);
    }

    /**
     * The refresh grant: the refresh token is used up and a new pair issued. A bearer token sent
     * along must be the access token issued with that refresh token (it may have expired).
     */
    synchronized JSONObject refreshGrant(String refreshToken, String bearer) {
        Session old = refreshToken == null ? null : byRefreshToken.get(refreshToken);
        if (old == null) {
            throw ApiError.oauth(401, "invalid_grant", "Unknown or already used refresh token");
        }
        if (bearer != null && !bearer.equals(old.accessToken())) {
            throw ApiError.oauth(401, "invalid_grant", "The bearer token does not belong to this refresh token");
        }
        User user = userById(old.userId());
        if (user == null || !USER_EXISTS.equals(user.state)) {
            throw ApiError.oauth(401, "invalid_grant", "The user is no longer active");
        }
        byRefreshToken.remove(old.refreshToken());
        byAccessToken.remove(old.accessToken());
        log.info("Refresh grant for {}", user.email);
        return issue(user.id);
    }

    private JSONObject issue(int userId) {
        Session session = new Session(newToken(), newToken(), userId,
                Instant.now().plusSeconds(tokenLifetimeSeconds));
        byAccessToken.put(session.accessToken(), session);
        byRefreshToken.put(session.refreshToken(), session);
        return new JSONObject()
                .put("access_token", session.accessToken())
                .put("token_type", "Bearer")
                .put("expires_in", tokenLifetimeSeconds)
                .put("refresh_token", session.refreshToken())
                .put("created_at", Instant.now().getEpochSecond());
    }

    /** The user id an access token was issued to, or null if it is unknown or expired. */
    synchronized Integer userIdForToken(String accessToken) {
        Session session = accessToken == null ? null : byAccessToken.get(accessToken);
        if (session == null || !session.expiresAt().isAfter(Instant.now())) {
            return null;
        }
        User user = userById(session.userId());
        return user == null || DEACTIVATED.equals(user.state) ? null : user.id;
    }

    // ---------------------------------------------------------------- users

    /** {@code GET v1/users/self}. */
    synchronized JSONObject self(int userId) {
        return userJson(userById(userId));
    }

    /** {@code GET v1/users}: every user that has been approved. */
    synchronized JSONArray directory() {
        JSONArray result = new JSONArray();
        for (User user : usersByEmail.values()) {
            if (hasHome(user)) {
                result.put(userJson(user));
            }
        }
        return result;
    }

    /** {@code GET v1/users/user_state?email=}. */
    synchronized JSONObject userState(String email) {
        if (StringUtils.isBlank(email)) {
            throw new ApiError(400, "is required", "email");
        }
        User user = usersByEmail.get(normalizeEmail(email));
        return new JSONObject()
                .put("email", normalizeEmail(email))
                .put("user_state", user == null ? NO_USER : user.state)
                .put("provider", user == null ? JSONObject.NULL : PROVIDER);
    }

    /** {@code PUT v1/users/new_user_request}: the email becomes a user awaiting approval. */
    synchronized JSONObject newUserRequest(String email, String managerName) {
        String normalized = normalizeEmail(email);
        int at = normalized.indexOf('@');
        if (at < 1 || at != normalized.lastIndexOf('@') || normalized.indexOf('.', at) < 0) {
            throw new ApiError(400, "is invalid", "email");
        }
        if (normalized.endsWith(LICENCE_DOMAIN)) {
            throw new ApiError(400, "is reserved for the licence check", "email");
        }
        User user = usersByEmail.get(normalized);
        if (user != null && !APPROVAL_REJECTED.equals(user.state) && !DEACTIVATED.equals(user.state)) {
            throw new ApiError(409, "has already been taken", "email");
        }
        if (user == null) {
            user = new User(nextUserId(), normalized);
            usersByEmail.put(normalized, user);
        }
        user.state = AWAITING_APPROVAL;
        user.managerName = StringUtils.trimToNull(managerName);
        user.password = null;
        log.info("New user request from {} (manager: {}), awaiting approval", normalized, user.managerName);
        return userState(normalized).put("manager_name", user.managerName == null ? JSONObject.NULL : user.managerName);
    }

    /** {@code PUT v1/users/new_password_request}: issues a reset code ("mailed": logged here). */
    synchronized JSONObject newPasswordRequest(String email) {
        User user = existingUser(email);
        if (!USER_EXISTS.equals(user.state) && !PASSWORD_RESET.equals(user.state)) {
            throw new ApiError(409, "The password of a user in state " + user.state + " cannot be reset", null);
        }
        startReset(user);
        return userState(user.email);
    }

    /** {@code PUT v1/users/set_password}: with the right reset code the user becomes active. */
    synchronized JSONObject setPassword(String email, String password, String resetCode) {
        User user = existingUser(email);
        if (!PASSWORD_RESET.equals(user.state)) {
            throw new ApiError(409, "No password reset is pending for " + user.email, null);
        }
        boolean expired = user.resetCode == null || user.resetIssuedAt.plus(RESET_CODE_LIFETIME).isBefore(Instant.now());
        if (resetCode == null || !resetCode.trim().equalsIgnoreCase(user.resetCode) || expired) {
            throw new ApiError(400, "is wrong or has expired", "auth_token");
        }
        if (password == null || password.trim().length() < 8) {
            throw new ApiError(400, "is too short (minimum is 8 characters)", "password");
        }
        user.password = password;
        user.state = USER_EXISTS;
        user.resetCode = null;
        files.ensureFolder("/users/" + user.id);
        log.info("Password set for {}, the user is active", user.email);
        return userState(user.email);
    }

    // ---------------------------------------------------------------- roles and properties

    synchronized JSONArray roles() {
        return new JSONArray(roles.values());
    }

    synchronized JSONObject role(int id) {
        JSONObject role = roles.get(id);
        if (role == null) {
            throw new ApiError(404, "No role with id " + id, null);
        }
        return role;
    }

    /** {@code GET v1/properties}: the calling user's properties. */
    synchronized JSONArray properties(int userId) {
        return new JSONArray(userProperties(userId).values());
    }

    /** {@code POST v1/properties}: creates a property; the key must be new. */
    synchronized JSONObject createProperty(int userId, JSONObject body) {
        JSONObject property = checkProperty(body, null);
        Map<String, JSONObject> own = userProperties(userId);
        if (own.containsKey(property.getString("key"))) {
            throw new ApiError(409, "has already been taken", "key");
        }
        own.put(property.getString("key"), property);
        return property;
    }

    /** {@code PUT v1/properties/{key}}: replaces an existing property (404 makes the client POST). */
    synchronized JSONObject replaceProperty(int userId, String key, JSONObject body) {
        Map<String, JSONObject> own = userProperties(userId);
        if (!own.containsKey(key)) {
            throw new ApiError(404, "No property " + key, null);
        }
        JSONObject property = checkProperty(body, key);
        own.put(key, property);
        return property;
    }

    private Map<String, JSONObject> userProperties(int userId) {
        return properties.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    /**
     * Checks a property body {@code {key, property_type, <type>_value}} and returns it in that
     * shape. A string property needs a non-null string_value (a null one breaks PropGetAllTask).
     */
    static JSONObject checkProperty(JSONObject body, String keyInUrl) {
        String key = body.isNull("key") ? keyInUrl : String.valueOf(body.get("key"));
        if (StringUtils.isBlank(key)) {
            throw new ApiError(400, "is required", "key");
        }
        if (keyInUrl != null && !key.equals(keyInUrl)) {
            throw new ApiError(400, "does not match the key in the URL", "key");
        }
        String type = body.optString("property_type", "");
        String field = type + "_value";
        Object value = body.opt(field);
        boolean ok = switch (type) {
            case "string" -> value instanceof String;
            case "boolean" -> value instanceof Boolean;
            case "integer" -> value instanceof Integer;
            default -> throw new ApiError(400, "must be string, boolean or integer", "property_type");
        };
        if (!ok) {
            throw new ApiError(400, "must be a non-null " + type, field);
        }
        return new JSONObject().put("key", key).put("property_type", type).put(field, value);
    }

    // ---------------------------------------------------------------- notices

    synchronized UUID addNotice(String apiKey, JSONObject body) {
        Notice notice = new Notice(UUID.randomUUID(), Instant.now(), apiKey, body);
        notices.add(notice);
        log.info("Error notice {} received: {}: {}", notice.id(), notice.errorClass(), notice.errorMessage());
        return notice.id();
    }

    // ---------------------------------------------------------------- for tests and development

    /** The error reports received so far, oldest first. */
    public synchronized List<Notice> getNotices() {
        return Collections.unmodifiableList(new ArrayList<>(notices));
    }

    /** The state the server holds for an email, {@code no_user} when unknown. */
    public synchronized String getUserState(String email) {
        return userState(email).getString("user_state");
    }

    /** The id (home folder name) of a user, or null when unknown. */
    public synchronized Integer getUserId(String email) {
        User user = usersByEmail.get(normalizeEmail(email));
        return user == null ? null : user.id;
    }

    /** The pending password-reset code of a user (the one "mailed" to them), or null. */
    public synchronized String getResetCode(String email) {
        User user = usersByEmail.get(normalizeEmail(email));
        return user == null ? null : user.resetCode;
    }

    /**
     * Approves a user awaiting approval: the user is put in password-reset state and the returned
     * code lets them set a password (v1/users/set_password).
     */
    public synchronized String approveUser(String email) {
        User user = existingUser(email);
        if (!AWAITING_APPROVAL.equals(user.state)) {
            throw new IllegalStateException(user.email + " is not awaiting approval but " + user.state);
        }
        files.ensureFolder("/users/" + user.id);
        return startReset(user);
    }

    public synchronized void rejectUser(String email) {
        User user = existingUser(email);
        if (!AWAITING_APPROVAL.equals(user.state)) {
            throw new IllegalStateException(user.email + " is not awaiting approval but " + user.state);
        }
        user.state = APPROVAL_REJECTED;
    }

    public synchronized void deactivateUser(String email) {
        existingUser(email).state = DEACTIVATED;
    }

    /** The expires_in of tokens issued from now on, in seconds (0 makes them expire at once). */
    public synchronized void setTokenLifetimeSeconds(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    // ---------------------------------------------------------------- helpers

    private String startReset(User user) {
        user.state = PASSWORD_RESET;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        user.resetCode = code.toString();
        user.resetIssuedAt = Instant.now();
        log.info("Password reset code for {}: {}", user.email, user.resetCode);
        return user.resetCode;
    }

    private User existingUser(String email) {
        User user = email == null ? null : usersByEmail.get(normalizeEmail(email));
        if (user == null) {
            throw new ApiError(404, "is not registered", "email");
        }
        return user;
    }

    private User userById(int id) {
        for (User user : usersByEmail.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private int nextUserId() {
        int max = 100;
        for (User user : usersByEmail.values()) {
            max = Math.max(max, user.id);
        }
        return max + 1;
    }

    /** Approved users: they have a home folder and are listed in v1/users. */
    private static boolean hasHome(User user) {
        return USER_EXISTS.equals(user.state) || PASSWORD_RESET.equals(user.state) || DEACTIVATED.equals(user.state);
    }

    private JSONObject userJson(User user) {
        return new JSONObject()
                .put("id", user.id)
                .put("email", user.email)
                .put("provider", PROVIDER)
                .put("first_name", orNull(user.firstName))
                .put("last_name", orNull(user.lastName))
                .put("title", orNull(user.title))
                .put("role_id", user.roleId > 0 ? user.roleId : JSONObject.NULL)
                .put("manager", user.manager)
                .put("user_state", user.state)
                .put("locations", new JSONArray())
                .put("organizations", new JSONArray());
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
