/*
 * Talks to the application's REST API and handles the login that API needs. A single lazily
 * created instance reads the API URL, the SSL flag and the trust store from the property service,
 * and builds one SSLContext that every client it creates shares. buildRequest makes a fresh Jersey
 * client per call with that context, a connect timeout, logging filters and the current bearer
 * token; the static file-property helpers freshen the login and then go through it. checkLogin
 * drives the password dialog and refresh loop, while getGithubCode and getGoogleCode capture an
 * OAuth code through a local callback server as an alert waits.
 */
package com.oe.common.services;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.oauth.AuthServer;
import com.oe.common.oauth.GitHubProvider;
import com.oe.common.oauth.GoogleProvider;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.util.Callback;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class RestClient {

    private static final Logger log = LoggerFactory.getLogger(RestClient.class);

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile RestClient instance;
    private final String apiURL;
    private final boolean useSSL;
    private final String storePath;
    private SSLContext sslContext;
    private final LoggingClientRequestFilter loggingClientRequestFilter = new LoggingClientRequestFilter();
    private final LoggingClientResponseFilter loggingClientResponseFilter = new LoggingClientResponseFilter();

    /**
     * Reads instance into a local, then reads it again under the class lock, so the constructor
     * runs at most once even when threads race.
     */
    public static RestClient getInstance() {
        RestClient localInstance = instance;
        if (localInstance == null) {
            synchronized (RestClient.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RestClient();
                }
            }
        }
        return localInstance;
    }

    /**
     * Logs each outgoing request at info level, with password values and bearer tokens masked.
     */
    public static class LoggingClientRequestFilter implements ClientRequestFilter {

        private final Map<String, String> params;

        /**
         * params are the request's query parameters; they are logged when the body is not a form.
         */
        public LoggingClientRequestFilter(Map<String, String> params) {
            this.params = params;
        }

        public LoggingClientRequestFilter() {
            this.params = null;
        }

        @Override
        public void filter(ClientRequestContext requestContext) throws IOException {
            // Picks what to log: a form body's map, else the given params, else the entity's text,
            // else an empty string.
            String reqParams = requestContext.getEntity() instanceof Form ?
                    ((Form) requestContext.getEntity()).asMap().toString() : params != null ?
                    params.toString() : requestContext.getEntity() != null ? requestContext.getEntity().toString() : "";
            // Form maps print their values in brackets, so password=[secret] becomes
            // password=[****].
            reqParams = reqParams.replaceAll("password=\\[(.*?)\\]", "password=[****]");
            // keep the bearer token out of the log
            String headers = requestContext.getHeaders().toString().replaceAll("Bearer [^\\],]*", "Bearer ****");
            log.info(requestContext.getMethod() + " " + requestContext.getUri().toString() + " " + headers + " " + reqParams);
        }
    }

    /**
     * Logs every response, and in debug mode its body as well.
     */
    public static class LoggingClientResponseFilter implements ClientResponseFilter {

        @Override
        public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
            //noinspection ConstantConditions
            if (Const.showDebugInfo) {
                ((ClientResponse) responseContext).bufferEntity();
                // The bufferEntity call above lets the body be read here for the log and still be
                // read again by the caller.
                log.info(responseContext.toString());
                // Bodies are skipped when there is no Content-Type or it is
                // application/octet-stream, which keeps binary downloads out of the log.
                if (responseContext.getHeaderString("Content-Type") != null && !responseContext.getHeaderString("Content-Type").equals("application/octet-stream")) {
                    log.info("Response body: " + ((ClientResponse) responseContext).readEntity(String.class));
                }
            }
            else {
                log.info(responseContext.toString());
            }
        }
    }

    private RestClient() {

        IPropertyService propSvc = ServiceUtil.get(IPropertyService.class);
        apiURL = propSvc.get("api.url");
        // Any value other than "true" in some letter case turns SSL off; a missing key counts as
        // true.
        useSSL = propSvc.getOrDefault("use.ssl", "true").equalsIgnoreCase("true");
        String prop = propSvc.get("trustStore.path");
        // Without trustStore.path the JRE's own lib/security/cacerts file is used.
        storePath = prop == null ? Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString() : prop;

        // the error message needs to be shown from within the JavaFX Application thread
        if (useSSL) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The store is loaded with a null password, and the TLS context built below trusts
                // only the certificates in this store.
                keyStore.load(new FileInputStream(storePath), null);
                tmf.init(keyStore);
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                log.info("SSL Context initialized");
            }
            catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException |
                    IOException e) {
                // After any of these failures sslContext stays null, so the fallback below still
                // gives requests a usable context.
                log.error("Error creating SSLContext:", e);
                Platform.runLater(() ->
                        Message.exception(Res.get("httputil.error.ssl"), e)
                );
            }
        }
        // fall back to an SSLContext with the default trust managers so it doesn't have to be null
        if (sslContext == null) {
            try {
                // Also reached whenever use.ssl is off, since then nothing above sets sslContext.
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new SecureRandom());
            }
            catch (KeyManagementException | NoSuchAlgorithmException e) {
                log.error("Error creating non-ssl SSLContext:", e);
            }
        }

    }

    public static ServerFileProperty loadFileProperty(Long fileID, ServerFileProperty property) throws Exception {
        // For file 7 and key color this is /v1/files/7/properties/color.
        String api_url = "/v1/files/" + fileID + "/properties/" + property.getKey();
        LoginTaskUtil.freshenAuthenticated();
        RestClient.getInstance().buildRequest(api_url);
        HashMap<String, String> map = new HashMap<>();
        map.put("key", property.getKey());
        // key and id go onto the URL as query parameters and also appear in the request log.
        map.put("id", String.valueOf(fileID));
        Response response = RestClient.getInstance().buildRequest(api_url, map).get();
        // A 404 means no such property and gives null; any other response's result text is parsed
        // as JSON into the passed property, which is then returned.
        if (response.getStatusInfo().equals(Response.Status.NOT_FOUND)) {
            return null;
        }
        else {
            property.loadFromJson(new JSONObject(HttpUtil.getResult(response)));
            return property;
        }
    }

    public static ServerFileProperty setFileProperty(Long fileID, ServerFileProperty property, boolean isNew) throws Exception {
        String api_url = "/v1/files/" + fileID + "/properties";
        LoginTaskUtil.freshenAuthenticated();
        // New properties are POSTed to the collection, and existing ones are PUT to the path that
        // ends in their key.
        Invocation.Builder builder = RestClient.getInstance().buildRequest(api_url + (isNew ? "" : "/" + property.getKey()));
        JSONObject json = property.toJson();
        json.put("id", fileID);
        Response response = isNew ? builder.post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON)) : builder.put(Entity.entity(json.toString(), MediaType.APPLICATION_JSON));
        // When the target is missing, the property is created by a POST to the collection instead,
        // so an update of an absent key still stores it.
        if (response.getStatusInfo().equals(Response.Status.NOT_FOUND)) {
            response = RestClient.getInstance().buildRequest(api_url).post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON));
        }
        // The server's reply is read into a fresh object with the same key and type, so the caller
        // gets the stored state back.
        ServerFileProperty res = new ServerFileProperty(property.getKey(), property.getType());
        res.loadFromJson(new JSONObject(HttpUtil.getResult(response)));
        return res;
    }

    /**
     * Blocks in showAndWait, so it must be called on the JavaFX Application thread; it returns
     * once the user cancels or the local server closes the alert.
     */
    public LoginPassword getGithubCode() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, Res.get("login.wait"), new ButtonType[]{ButtonType.CANCEL});
        // One-element arrays let the callback on the server thread hand back the code and redirect
        // URI, since captured locals cannot be reassigned.
        String[] authCode = new String[]{null};
        String[] uri = new String[1];
        final AuthServer authServer = new AuthServer(new GitHubProvider());
        // Only the user's Cancel reaches this converter and stops the local server; the handler
        // clears it before closing the alert itself.
        alert.setResultConverter(new Callback<ButtonType, ButtonType>() {
            @Override
            public ButtonType call(ButtonType param) {
                authServer.stopServer();
                return ButtonType.CANCEL;
            }
        });

        startLocalServer(alert, authCode, uri, authServer);

        alert.showAndWait();
        if (authCode[0] != null) {
            // The login field carries the provider label and the password field packs both values,
            // for example "code: abc; redirect_uri: " followed by the URI.
            return new LoginPassword("provider: github", "code: " + authCode[0] + "; redirect_uri: " + uri[0]);
        }
        // null when the user cancelled or the server reported a failure.
        return null;
    }

    /**
     * Same flow as getGithubCode, with the Google provider and the google_oauth2 provider label.
     */
    public LoginPassword getGoogleCode() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, Res.get("login.wait"), new ButtonType[]{ButtonType.CANCEL});
        String[] authCode = new String[]{null};
        String[] uri = new String[1];
        final AuthServer authServer = new AuthServer(new GoogleProvider());
        alert.setResultConverter(new Callback<ButtonType, ButtonType>() {
            @Override
            public ButtonType call(ButtonType param) {
                authServer.stopServer();
                return ButtonType.CANCEL;
            }
        });

        startLocalServer(alert, authCode, uri, authServer);

        alert.showAndWait();
        if (authCode[0] != null) {
            return new LoginPassword("provider: google_oauth2", "code: " + authCode[0] + "; redirect_uri: " + uri[0]);
        }
        return null;
    }

    /**
     * Runs authServer.getCode on a daemon thread so a pending wait never keeps the JVM alive, and
     * closes alert through Platform.runLater.
     */
    public void startLocalServer(Alert alert, String[] authCode, String[] uri, AuthServer authServer) {
        Thread thread = new Thread(() -> {
            authServer.getCode(new AuthServer.AuthorizeHandler() {
                // Only the code is needed here, so the token callback does nothing.
                @Override
                public void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile) {
                }

                @Override
                public void onCodeReceived(String code, String redirectUri) {
                    authCode[0] = code;
                    uri[0] = redirectUri;
                    // Cleared so the close below skips the Cancel converter and its stopServer
                    // call.
                    alert.setResultConverter(null);
                    Platform.runLater(alert::close);
                }

                @Override
                public void onFailed() {
                    alert.setResultConverter(null);
                    Platform.runLater(alert::close);
                }
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads first_name and last_name from a nested employee object when present, else from obj
     * itself, treating JSON null as missing. For example, first Ann with last null gives Ann, and
     * both missing or empty give the email. A missing name key throws JSONException, which falls
     * back to obj's top-level email.
     */
    public String getUsername(JSONObject obj) {
        try {
            JSONObject empObj = obj.has("employee") ? obj.getJSONObject("employee") : obj;

            String first = empObj.get("first_name") == JSONObject.NULL ?
                    null : empObj.getString("first_name");
            String last = empObj.get("last_name") == JSONObject.NULL ?
                    null : empObj.getString("last_name");

            String name;
            if ((first != null && !first.isEmpty()) || (last != null && !last.isEmpty())) {
                name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
            }
            else {
                name = empObj.getString("email");
            }
            return name;
        }
        catch (JSONException ex) {
            return obj.getString("email");
        }
    }

    /**
     * Maps each user's id, as a string, to its display name; returns null on a non-2xx status or
     * any error, so callers can tell a failure from an empty list.
     */
    public Properties getUsers() {
        Properties users = new Properties();
        try {
            Response resp = this.buildRequest("v1/users").get();
            if(!resp.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                return null;
            }
            JSONArray json = new JSONArray(resp.readEntity(String.class));
            for (Object o : json) {
                JSONObject obj = (JSONObject) o;
                String name = getUsername(obj);
                users.put(String.valueOf(obj.getInt("id")), name);
            }
            return users;
        }
        catch (Exception e) {
            log.error("Error getting users", e);
            return null;
        }
    }

    /**
     * Returns only once a login exists that is not expired; cancelling the dialog throws
     * NotLoggedInException.
     */
    public void checkLogin() throws NotLoggedInException, IllegalStateException {
        if (!LoginContext.inst().isLoggedIn()) {
            try {
                Optional<LoginPassword> loginPassword = new LoginPasswordDialog().show();
                if (loginPassword.isPresent()) {
                    LoginAuthenticatedTask task = new LoginAuthenticatedTask(loginPassword.get().login, loginPassword.get().password);
                    try {
                        // The login task runs synchronously on this thread and its errors are only
                        // logged, so the recursion below reopens the dialog until a login succeeds
                        // or the user cancels.
                        task.call();
                    }
                    catch (Exception e) {
                        log.error("checkLogin", e);
                    }
                    checkLogin();
                }
                else {
                    throw new NotLoggedInException();
                }
            }
            catch (IllegalStateException ex) {
                // An IllegalStateException from the dialog or the task is passed on as it is, not
                // turned into NotLoggedInException.
                log.error("checkLogin", ex);
                throw ex;
            }
        }
        else if (LoginContext.inst().isExpired()) {
            // An expired session is refreshed and then checked again through the same recursion. A
            // session still expired after the refresh counts as logged out, so the dialog shows.
            LoginTaskUtil.freshenAuthenticated();
            if (LoginContext.inst().isExpired()) {
                LoginContext.inst().setAuthUser(null);
            }
            checkLogin();
        }
    }

    public void logout() {
        LoginContext.inst().clear();
    }

    /**
     * Credential pair; for OAuth logins, login holds the provider label and password holds the
     * code and redirect URI.
     */
    public static class LoginPassword {

        public String login;
        public String password;

        public LoginPassword(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    public Invocation.Builder buildRequest(String requestPath) throws NotLoggedInException {
        return buildRequest(requestPath, null);
    }

    /**
     * Builds a new Client on every call, sharing sslContext, with the connect timeout from
     * RestClientConfig and a request logger that knows this call's params.
     */
    public Invocation.Builder buildRequest(String requestPath, Map<String, String> params) throws NotLoggedInException {
        Client client = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .sslContext(sslContext)
                .register(new LoggingClientRequestFilter(params))
                .register(new LoggingClientResponseFilter())
                .build();
        WebTarget path = client.target(apiURL).path(requestPath);
        if (params != null) {
            for (String s : params.keySet()) {
                // Each entry becomes a query parameter, so {id=7} adds ?id=7 to apiURL plus
                // requestPath.
                path = path.queryParam(s, params.get(s));
            }
        }
        // Needs a logged-in user, since a null getAuthUser() makes this line throw
        // NullPointerException.
        return path.request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + LoginContext.inst().getAuthUser().getAuthToken());
    }

    /**
     * Client for a full URL outside apiURL; it shares the SSL context and the filter instances but
     * sends no Authorization header.
     */
    public WebTarget createS3Target(String s3url) throws NoSuchProviderException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        ClientBuilder clientBuilder = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .sslContext(sslContext)
                .register(loggingClientRequestFilter)
                .register(loggingClientResponseFilter);
        Client client = clientBuilder.build();
        return client.target(s3url);
    }

}
