/*
 * Runs a local Jetty server as the OAuth redirect target for a desktop login. authorize and
 * getCode each start the server on the first configured port that opens and build an authorization
 * URL carrying a fresh random state. They then register a handler for the redirect and open the
 * URL in the system browser or, failing that, an in-app WebView dialog. The handler rejects
 * callbacks that lack a code or carry the wrong state; authorize then trades the code for a token
 * and fetches the user profile, while getCode passes the code straight on. Each call to the
 * handler ends by closing the dialog and stopping the server.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.oe.common.bundles.Res;
import com.oe.common.ui.dialogs.WebViewDialog;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthServer {
	private static final Logger log = LoggerFactory.getLogger(AuthServer.class);

	/**
	 * Set only when the WebView fallback is used; the handlers clear its result converter so that
	 * closing it after success does not report a failure.
	 */
	private WebViewDialog webView;

	private final OAuthProvider provider;
	private Server   server;



	public AuthServer(final OAuthProvider provider) {
		this.provider = provider;
	}

	/**
	 * 24 random bytes encode to a 32-character URL-safe string with no padding. It is sent as the
	 * state parameter and compared with the one the redirect returns.
	 */
	private static String newState() {
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * Full OAuth flow: exchanges the received code for an access token and fetches the user profile.
	 */
	public void authorize(AuthorizeHandler handler) {
		// A null URI means no port could be started and an error alert is already queued, so
		// nothing else happens.
		String redirectUri = startServer();
		if (redirectUri == null) {
			return;
		}

		final String state = newState();
		final OAuth20Service service = new ServiceBuilder()
				.apiKey(provider.getAppKey())
				.apiSecret(provider.getSecret())
				.scope(provider.getScope())
				.state(state)
				.callback(redirectUri)
				.build(provider.getProviderAPI());

		final String url = service.getAuthorizationUrl();
		log.info("Auth url: " + url);

		server.addHandler(new AbstractHandler() {
			@Override
			public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
				try {
					// Only the root path is the redirect target; other paths return without
					// marking the request handled.
					if (!target.equals("/")) {
						return;
					}
					response.setContentType("text/html;charset=utf-8");
					((Request) request).setHandled(true);
					log.info("Request: " + request.getRequestURI());

					String code = request.getParameter("code");
					log.info("Code received: " + (code != null));

					// A missing code, or a state that differs from the one sent, marks the
					// redirect as not belonging to this login.
					if (code == null || !state.equals(request.getParameter("state"))) {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						// The answer is sent before the finally block stops the server, which would
						// otherwise cut it off.
						response.getWriter().println(Res.get("login.failed"));
						response.flushBuffer();
						// The handler runs on a Jetty thread, so UI callbacks are passed to the FX
						// thread.
						Platform.runLater(handler::onFailed);
						return;
					}
					response.setStatus(HttpServletResponse.SC_OK);

					// Blocks this request thread while the code is exchanged and the profile
					// fetched; the browser gets its answer only afterwards.
					final OAuth2AccessToken accessToken = service.getAccessToken(code);
					log.info("Access token received");
					String refreshToken = accessToken.getRefreshToken();
					log.info("Refresh token received: " + (refreshToken != null));

					// The profile request is signed with the new token, and its body is handed to
					// the handler as JSON.
					final OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET, provider.getProtectedURL(), service);
					service.signRequest(accessToken, oAuthRequest);
					final Response oAuthResponse = oAuthRequest.send();
					final String body = oAuthResponse.getBody();
					log.info(body);
					response.getWriter().println(Res.get("login.success"));
					response.flushBuffer();

					Platform.runLater(() -> {
						if (webView != null) {
							webView.setResultConverter(null); //avoid auth fail on web view close
						}
						handler.onAuthorized(accessToken, new JSONObject(body));
					});
				} catch (Exception e) {
					// A failed token exchange or profile fetch fails the login, as a bad callback does.
					log.error("Authorization failed", e);
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					response.getWriter().println(Res.get("login.failed"));
					response.flushBuffer();
					Platform.runLater(handler::onFailed);
				} finally {
					// Each exit from handle schedules closing the dialog and stopping the server
					// on the FX thread.
					Platform.runLater(() -> {
						try {
							if (webView != null) {
								webView.close();
							}
							server.stop();
						} catch (Exception e) {
							log.error("Error stoping authentication server", e);
						}
					});
				}
			}
		});
		openWebpage(url, handler);
	}

	/**
	 * Only waits for the authorization code and passes it to the handler.
	 */
	public void getCode(final AuthorizeHandler handler) {
		// Unlike authorize, this builds the service without the secret; the service is used only
		// to form the authorization URL.
		String redirectUri = startServer();
		if (redirectUri == null) {
			return;
		}
		final String state = newState();
		final OAuth20Service service = new ServiceBuilder()
				.apiKey(provider.getAppKey())
				.scope(provider.getScope())
				.state(state)
				.callback(redirectUri)
				.build(provider.getProviderAPI());

		final String url = service.getAuthorizationUrl();
		log.info("Auth url: " + url);

		server.addHandler(new AbstractHandler() {
			@Override
			public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
				try {
					if (!target.equals("/")) {
						return;
					}
					response.setContentType("text/html;charset=utf-8");
					((Request) request).setHandled(true);
					log.info("Request: " + request.getRequestURI());

					String code = request.getParameter("code");
					log.info("Code received: " + (code != null));

					if (code == null || !state.equals(request.getParameter("state"))) {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						// The answer is sent before the finally block stops the server, which would
						// otherwise cut it off.
						response.getWriter().println(Res.get("login.failed"));
						response.flushBuffer();
						// In this flow the handler is called directly on the Jetty request thread,
						// not through Platform.runLater.
						handler.onFailed();
						return;
					}
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().println(Res.get("login.success"));
					response.flushBuffer();
					if (webView != null) {
						webView.setResultConverter(null); //avoid auth fail on web view close
					}
					// The redirect URI is passed along because an OAuth 2.0 token exchange must
					// present the same value.
					handler.onCodeReceived(code, redirectUri);
				} finally {
					Platform.runLater(() -> {
						try {
							if (webView != null) {
								webView.close();
							}
							server.stop();
						} catch (Exception e) {
							log.error("Error stoping authentication server", e);
						}
					});
				}
			}
		});
		openWebpage(url, handler);
	}

	/**
	 * This method starts internal server.
	 *
	 * @return redirect uri of last successful launch, or null if server was not launch
	 */
	private String startServer() {
		// Tries the configured ports in order and keeps the first server that starts. With ports
		// 8080,8081 and 8080 taken, the redirect URI uses port 8081.
		Integer port = null;
		int localPort = 0;
		String[] ports = provider.getPorts();
		for(String p: ports) {
			try {
				port = Integer.valueOf(p);
				server = new Server(port);
				server.start();
				localPort = server.getConnectors()[0].getLocalPort();
				break;
			} catch (Exception ex) {
				// try the next configured port
			}
		}
		// A failed attempt leaves its unstarted server in the field, so isStarted, not just a null
		// check, decides failure.
		if(server == null || !server.isStarted()) {
			// This runs on the caller's thread, which need not be the FX thread.
			Platform.runLater(() -> {
				final Alert alert = new Alert(Alert.AlertType.ERROR, Res.get("login.cant.start.server") + Arrays.toString(ports), ButtonType.CLOSE);
				alert.showAndWait();
			});
			return null;
		}

		final String redirectUri = "http://localhost:" + localPort + "/?from=" + provider.getPrefix();
		log.info("Redirect url: " + redirectUri);
		return redirectUri;
	}

	/**
	 * Uses the system browser when the desktop supports browsing, and the WebView dialog
	 * otherwise.
	 */
	private void openWebpage(String uri, AuthorizeHandler handler) {
		final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		log.info(Desktop.isDesktopSupported() ? "Desktop is supported " : "Desktop is not supported");
		if (desktop != null){
			log.info("desktop.isSupported(Desktop.Action.BROWSE)=" + desktop.isSupported(Desktop.Action.BROWSE));
		}
		if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
		{
			// Browsing runs on its own daemon thread so it does not block the caller, and the
			// thread does not keep the JVM alive.
			Thread thread = new Thread(() -> {
				try {
					log.info("Opening the browser");
					desktop.browse(new URI(uri));
				} catch (Exception e) {
					e.printStackTrace();
					// With no page open no callback can come, so the login fails and the server stops.
					Platform.runLater(handler::onFailed);
					stopServer();
				}
			});
			thread.setDaemon(true);
			thread.start();
		}  else {
			log.info("Standard browser not supported, using WebView");

			// The dialog is built and shown on the FX thread, whichever thread opens the page.
			Platform.runLater(() -> {
				webView = new WebViewDialog();
				// Pressing CLOSE before a callback arrives cancels the login. The converter is
				// cleared first so it cannot fire again, then the handler fails and the server
				// stops.
				webView.setResultConverter(dialogResult -> {
					if(dialogResult == ButtonType.CLOSE) {
						try {
							log.info("Login via WebView cancelled");
							webView.setResultConverter(null); //avoid auth fail on web view close
							handler.onFailed();
							server.stop();
						} catch (Exception e) {
							log.error("Error stoping authentication server", e);
						}
					}

					return null;
				});

				webView.navigate(uri);
				webView.show();
			});
		}
	}

	/**
	 * Stops the server only if it is running; errors are printed, not thrown.
	 */
	public void stopServer() {
		try {
			if(server.isRunning())
				server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * authorize reports through onAuthorized or onFailed, and getCode through onCodeReceived or
	 * onFailed.
	 */
	public interface AuthorizeHandler {
		void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile);
		void onFailed();
		void onCodeReceived(String code, String redirectUri);

	}
}
