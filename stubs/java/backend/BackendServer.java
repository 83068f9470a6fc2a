package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in of the OE backend for development and tests; it is NOT the real server. It answers
 * the HTTP calls the com.oe.common client makes, on 127.0.0.1 over plain HTTP, and keeps all its
 * state in memory while it runs (seeded from {@code backend/users.json}).
 * <p>
 * Client properties: {@code api.url=}{@link #getBaseUrl()}, {@code auth.url=}{@link #getAuthUrl()}
 * ({@value #TOKEN_PATH}), {@code use.ssl=false}; Honeybadger's URL is {@link #getBaseUrl()} as well
 * (it posts to {@code /v1/notices}). The licence-check login
 * ({@code <key>@unauthenticated-user.example}) is always refused; the pre-login calls accept any
 * token this server issued.
 * <p>
 * Run: {@code java backend.BackendServer [port, default 8765] [seed file]}.
 */
public final class BackendServer {

    private static final Logger log = LoggerFactory.getLogger(BackendServer.class);

    public static final int DEFAULT_PORT = 8765;
    public static final String TOKEN_PATH = "/oauth/token";
    private static final String SEED_RESOURCE = "/backend/users.json";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String OCTET_STREAM = "application/octet-stream";

    /** One answer: status, content type, body and extra headers. */
    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {

        static Reply json(int status, Object json) {
            return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
        }

        static Reply ok(Object json) {
            return json(200, json);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final FileStore files;
    private final BackendStore store;

    private BackendServer(HttpServer http, JSONObject seed) {
        this.http = http;
        this.files = new FileStore(getBaseUrl() + "/storage/", seed.optString("samples_project_name", "Samples"));
        this.store = new BackendStore(seed, files);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server seeded from the class path resource backend/users.json; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts a server seeded from {@code seedFile} (null: the class path resource). */
    public static BackendServer start(int port, Path seedFile) throws IOException {
        JSONObject seed = new JSONObject(seedFile != null ? Files.readString(seedFile) : readSeedResource());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        BackendServer server = new BackendServer(http, seed);
        http.start();
        log.info("Backend stand-in listening on {}", server.getBaseUrl());
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for api.url and for Honeybadger's URL, e.g. http://127.0.0.1:8765. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The value for auth.url: the token endpoint. */
    public String getAuthUrl() {
        return getBaseUrl() + TOKEN_PATH;
    }

    /** Users, tokens, properties and notices, with helpers for tests (approve a user, reset codes, ...). */
    public BackendStore getStore() {
        return store;
    }

    /** The file tree, e.g. {@link FileStore#readFile(String)} to check an upload. */
    public FileStore getFiles() {
        return files;
    }

    /** The error reports received on v1/notices so far. */
    public List<BackendStore.Notice> getNotices() {
        return store.getNotices();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        log.info("Backend stand-in on port {} stopped", getPort());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in (not the real server) running on " + server.getBaseUrl());
        System.out.println("  api.url=" + server.getBaseUrl());
        System.out.println("  auth.url=" + server.getAuthUrl());
        System.out.println("  use.ssl=false");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            reply = route(ex, method, segments(path));
        }
        catch (ApiError e) {
            reply = Reply.json(e.status, e.toJson());
            if (e.status == 401 && e.oauthCode == null) {
                reply.header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            }
        }
        catch (JSONException e) {
            reply = Reply.json(400, new ApiError(400, "The body is not valid JSON: " + e.getMessage(), null).toJson());
        }
        catch (IllegalArgumentException e) {
            reply = Reply.json(400, new ApiError(400, "Malformed request: " + e.getMessage(), null).toJson());
        }
        catch (RuntimeException e) {
            log.error("Error handling {} {}", method, path, e);
            reply = Reply.json(500, new ApiError(500, e.toString(), null).toJson());
        }
        log.info("{} {} -> {}", method, path, reply.status());
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            reply.headers().forEach((name, value) -> ex.getResponseHeaders().set(name, value));
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) {
                ex.getResponseBody().write(reply.body());
            }
        }
        finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String method, List<String> seg) throws IOException {
        String first = seg.isEmpty() ? "" : seg.get(0);
        if (first.equals("oauth") && seg.size() == 2 && seg.get(1).equals("token")) {
            allow(method, "POST");
            return token(ex);
        }
        if (first.equals("storage") && seg.size() == 2) {
            return storage(ex, method, seg.get(1));
        }
        if (!first.equals("v1") || seg.size() < 2) {
            throw new ApiError(404, "No such resource", null);
        }
        if (seg.size() == 2 && seg.get(1).equals("notices")) {
            allow(method, "POST");
            return notice(ex);
        }
        int userId = authenticate(ex);
        switch (seg.get(1)) {
            case "users":
                return users(ex, method, seg, userId);
            case "roles":
                allow(method, "GET");
                if (seg.size() == 2) {
                    return Reply.ok(store.roles());
                }
                if (seg.size() == 3) {
                    return Reply.ok(store.role(id(seg.get(2), "role")));
                }
                break;
            case "properties":
                if (seg.size() == 2) {
                    allow(method, "GET", "POST");
                    return Reply.ok(method.equals("GET") ? store.properties(userId)
                            : store.createProperty(userId, jsonBody(ex)));
                }
                if (seg.size() == 3) {
                    allow(method, "PUT");
                    return Reply.ok(store.replaceProperty(userId, seg.get(2), jsonBody(ex)));
                }
                break;
            case "files":
                return files(ex, method, seg);
            default:
                break;
        }
        throw new ApiError(404, "No such resource", null);
    }

    // ---------------------------------------------------------------- endpoints

    /** POST /oauth/token: password and refresh grants (form body; credentials also as Basic). */
    private Reply token(HttpExchange ex) throws IOException {
        Map<String, String> form = formBody(ex);
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            String username = form.get("username");
            String password = form.get("password");
            String[] basic = basicAuth(ex);
            if (basic != null && username != null
                    && (!basic[0].equals(username) || !basic[1].equals(password))) {
                throw ApiError.oauth(400, "invalid_request", "Basic credentials and form credentials differ");
            }
            if (username == null && basic != null) {
                username = basic[0];
                password = basic[1];
            }
            if (username == null || password == null) {
                throw ApiError.oauth(400, "invalid_request", "username and password are required");
            }
            return Reply.ok(store.passwordGrant(username, password));
        }
        if ("refresh_token".equals(grant)) {
            return Reply.ok(store.refreshGrant(form.get("refresh_token"), bearer(ex)));
        }
        throw ApiError.oauth(400, "unsupported_grant_type", "grant_type must be password or refresh_token");
    }

    private Reply users(HttpExchange ex, String method, List<String> seg, int userId) throws IOException {
        if (seg.size() == 2) {
            allow(method, "GET");
            return Reply.ok(store.directory());
        }
        if (seg.size() == 3) {
            switch (seg.get(2)) {
                case "self":
                    allow(method, "GET");
                    return Reply.ok(store.self(userId));
                case "user_state":
                    allow(method, "GET");
                    return Reply.ok(store.userState(query(ex).get("email")));
                case "new_user_request": {
                    allow(method, "PUT");
                    Map<String, String> form = formBody(ex);
                    return Reply.ok(store.newUserRequest(form.get("email"), form.get("manager_name")));
                }
                case "new_password_request":
                    allow(method, "PUT");
                    return Reply.ok(store.newPasswordRequest(formBody(ex).get("email")));
                case "set_password": {
                    allow(method, "PUT");
                    Map<String, String> form = formBody(ex);
                    return Reply.ok(store.setPassword(form.get("email"), form.get("password"), form.get("auth_token")));
                }
                default:
                    break;
            }
        }
        throw new ApiError(404, "No such resource", null);
    }

    private Reply files(HttpExchange ex, String method, List<String> seg) throws IOException {
        if (seg.size() == 2) {
            allow(method, "GET", "POST");
            if (method.equals("GET")) {
                Map<String, String> query = query(ex);
                return Reply.ok(files.list(query.get("path"), query.get("filter")));
            }
            return Reply.ok(files.create(formBody(ex)));
        }
        int id = id(seg.get(2), "file");
        if (seg.size() == 3) {
            allow(method, "GET", "PUT", "DELETE");
            switch (method) {
                case "GET":
                    return Reply.ok(files.get(id));
                case "PUT":
                    return Reply.ok(files.update(id, formBody(ex)));
                default:
                    return Reply.ok(files.delete(id));
            }
        }
        if (seg.size() == 4 && seg.get(3).equals("uploaded")) {
            allow(method, "PUT");
            return Reply.ok(files.confirmUpload(id, formBody(ex)));
        }
        if (seg.size() == 4 && seg.get(3).equals("properties")) {
            allow(method, "POST");
            return Reply.ok(files.createProperty(id, jsonBody(ex)));
        }
        if (seg.size() == 5 && seg.get(3).equals("properties")) {
            allow(method, "GET", "PUT");
            return Reply.ok(method.equals("GET") ? files.getProperty(id, seg.get(4))
                    : files.replaceProperty(id, seg.get(4), jsonBody(ex)));
        }
        throw new ApiError(404, "No such resource", null);
    }

    /** The upload (PUT) and download (GET) URLs handed out by v1/files; no Authorization. */
    private Reply storage(HttpExchange ex, String method, String token) throws IOException {
        allow(method, "GET", "PUT");
        if (method.equals("PUT")) {
            String md5 = files.storagePut(token, readBody(ex));
            return new Reply(200, OCTET_STREAM, new byte[0], new LinkedHashMap<>()).header("ETag", "\"" + md5 + "\"");
        }
        return new Reply(200, OCTET_STREAM, files.storageGet(token), new LinkedHashMap<>());
    }

    /** POST /v1/notices: a Honeybadger-style error report; answers 201 with its id. */
    private Reply notice(HttpExchange ex) throws IOException {
        String apiKey = ex.getRequestHeaders().getFirst("X-API-Key");
        if (apiKey == null || apiKey.isBlank()) {
            throw new ApiError(403, "X-API-Key header is required", null);
        }
        JSONObject body = jsonBody(ex);
        if (body.optJSONObject("error") == null) {
            throw new ApiError(400, "is required", "error");
        }
        UUID id = store.addNotice(apiKey, body);
        return Reply.json(201, new JSONObject().put("id", id.toString()));
    }

    // ---------------------------------------------------------------- request parsing

    /** The user id of the request's bearer token; 401 if it is missing, unknown or expired. */
    private int authenticate(HttpExchange ex) {
        Integer userId = store.userIdForToken(bearer(ex));
        if (userId == null) {
            throw new ApiError(401, "Missing, unknown or expired access token", null);
        }
        return userId;
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return header.substring(7).trim();
    }

    /** {user, password} from an Authorization: Basic header, or null. */
    private static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            throw ApiError.oauth(400, "invalid_request", "Malformed Basic credentials");
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static void allow(String method, String... allowed) {
        for (String m : allowed) {
            if (m.equals(method)) {
                return;
            }
        }
        throw new ApiError(405, method + " is not allowed here; use " + String.join(" or ", allowed), null);
    }

    private static int id(String text, String what) {
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            throw new ApiError(404, "No " + what + " with id " + text, null);
        }
    }

    /** The path's names, each percent-decoded. */
    private static List<String> segments(String rawPath) {
        List<String> names = new ArrayList<>();
        for (String name : rawPath.split("/")) {
            if (!name.isEmpty()) {
                names.add(URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return names;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return decodeForm(ex.getRequestURI().getRawQuery());
    }

    /** A form body; the first value of each name counts. */
    private static Map<String, String> formBody(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && !type.toLowerCase().contains("x-www-form-urlencoded")) {
            throw new ApiError(415, "Expected a form body (application/x-www-form-urlencoded), got " + type, null);
        }
        return decodeForm(new String(readBody(ex), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decodeForm(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(name, value);
        }
        return values;
    }

    private static JSONObject jsonBody(HttpExchange ex) throws IOException {
        return new JSONObject(new String(readBody(ex), StandardCharsets.UTF_8));
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return IOUtils.toByteArray(in);
        }
    }

    private static String readSeedResource() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                throw new IOException("Seed resource " + SEED_RESOURCE + " not found on the class path");
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
