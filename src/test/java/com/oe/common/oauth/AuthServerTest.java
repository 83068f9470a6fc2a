/*
 * Drives RestClient's sign-in through AuthServer's local callback server. Each test starts a
 * sign-in on the FX thread, takes the state from the sign-in URL written to the log, and then
 * plays the provider's redirect as an HTTP GET to the callback port. Results land in an
 * AtomicReference that starts at the PENDING marker, so await can tell a call still running from a
 * null answer for a failure or cancel. Busy ports are held with loopback ServerSockets, and
 * listening probes whether the server has stopped.
 */
package com.oe.common.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.bundles.Res;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClient.LoginPassword;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.web.WebView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RestClient's sign-in code flow: the test plays the provider's redirect to the local callback
 * server, with the state read from the sign-in URL that AuthServer logs (the browser cannot be
 * opened here). auth.ports is 50080,50081,50082.
 */
public class AuthServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects every byte written to System.err since the last reset; writers and readers may be
	 * on different threads, so both lock log.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * The System.err that was in place before setUp, restored by tearDown; every byte is still
	 * forwarded to it, so output stays visible.
	 */
	private static PrintStream err;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		// slf4j-simple writes to the current System.err: keep a copy to read the sign-in URL from
		err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				err.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));
	}

	@AfterClass
	public static void tearDown() {
		System.setErr(err);
	}

	@Test
	public void redirectWithStateGivesCodeOnNextFreePortAndCancelStopsServer() throws Exception {
		LoginPassword google;
		// Holding 50080, the first configured port, makes the callback server bind the next free
		// one, 50081, which the redirect URI and the request below both use.
		try (ServerSocket busy = new ServerSocket(50080, 1, InetAddress.getByName("127.0.0.1"))) {
			AtomicReference<LoginPassword> result = signIn(() -> RestClient.getInstance().getGoogleCode());
			String state = signInState();
			// with no desktop browser here, the sign-in page shows in the web view dialog
			DialogPane web = FxTestSupport.awaitDialog(10_000, ButtonType.CLOSE);
			String page = FxTestSupport.onFx(() -> ((WebView) web.getContent()).getEngine().getLocation());
			// The page in the web view carries the logged state and the encoded redirect URI, so
			// it is the same sign-in that was logged.
			assertTrue(page, page.startsWith("https://accounts.google.com/") && page.contains("state=" + state)
				&& page.contains("redirect_uri=" + URLEncoder.encode("http://localhost:50081/?from=google", "UTF-8")));
			// A redirect with the matching state gets 200 and completes getGoogleCode with the
			// code and the redirect URI.
			assertEquals(200, redirect("http://127.0.0.1:50081/?from=google&code=c0de&state=" + state));
			google = await(result);
			// After success the dialog must go away, either detached from its scene or with its
			// window no longer showing.
			FxTestSupport.waitUntil(() -> web.getScene() == null || !web.getScene().getWindow().isShowing(), 10_000);
		}
		assertEquals("provider: google_oauth2", google.login);
		assertEquals("code: c0de; redirect_uri: http://localhost:50081/?from=google", google.password);
		// the from parameter of the redirect URI names the provider
		assertEquals(Provider.GOOGLE, Provider.getProvider(google.password.replaceAll(".*from=", "")));

		AtomicReference<LoginPassword> github = signIn(() -> RestClient.getInstance().getGithubCode());
		// The returned state is not needed; the call only waits until the callback handler is in
		// place.
		signInState(); // the server is up on the first port, now free
		FxTestSupport.answerDialog(ButtonType.CANCEL);
		// Cancel makes the call answer null and stops the server, so port 50080 no longer accepts
		// connections.
		assertNull(await(github));
		assertFalse(listening(50080));
		// the web view stays until its Close, which counts as a cancel too
		FxTestSupport.answerDialog(ButtonType.CLOSE);
	}

	@Test
	public void everyPortTakenShowsAnErrorNamingThem() throws Exception {
		try (ServerSocket a = new ServerSocket(50080, 1, InetAddress.getByName("127.0.0.1"));
			ServerSocket b = new ServerSocket(50081, 1, InetAddress.getByName("127.0.0.1"));
			ServerSocket c = new ServerSocket(50082, 1, InetAddress.getByName("127.0.0.1"))) {
			AtomicReference<LoginPassword> result = signIn(() -> RestClient.getInstance().getGithubCode());
			// With all three ports held, the error dialog's text ends with the tried ports; the
			// Cancel that follows answers the sign-in alert, and the call answers null.
			assertTrue(FxTestSupport.answerDialog(ButtonType.CLOSE).endsWith("[50080, 50081, 50082]"));
			FxTestSupport.answerDialog(ButtonType.CANCEL);
			assertNull(await(result));
		}
	}

	@Test
	public void redirectWithWrongStateFails() throws Exception {
		AtomicReference<LoginPassword> result = signIn(() -> RestClient.getInstance().getGoogleCode());
		signInState();
		// A state that differs from the logged one gets 400, the call answers null, and the server
		// shuts down within ten seconds.
		assertEquals(400, redirect("http://127.0.0.1:50080/?from=google&code=c0de&state=wrong"));
		assertNull(await(result));
		FxTestSupport.waitUntil(() -> !listening(50080), 10_000);
	}

	@Test
	public void refusedTokenExchangeFailsTheLogin() throws Exception {
		String backend = "http://127.0.0.1:" + TestEnvironment.backend().getPort();
		// the stand-in's token endpoint refuses the authorization code grant
		OAuthProvider provider = new GoogleProvider() {
			@Override
			public DefaultApi20 getProviderAPI() {
				// Only the API is replaced, pointing both endpoints at the test backend;
				// everything else comes from GoogleProvider.
				return new DefaultApi20() {
					@Override
					public String getAccessTokenEndpoint() {
						return backend + "/oauth/token";
					}

					@Override
					protected String getAuthorizationBaseUrl() {
						return backend + "/authorize";
					}
				};
			}
		};
		AtomicReference<String> outcome = new AtomicReference<>();
		// This test calls AuthServer directly instead of through signIn, so it clears log itself;
		// otherwise signInState could match a URL from an earlier test.
		synchronized (log) {
			log.reset();
		}
		new AuthServer(provider).authorize(new AuthServer.AuthorizeHandler() {
			@Override
			public void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile) {
				outcome.set("authorized");
			}

			@Override
			public void onFailed() {
				// compareAndSet keeps a failure from overwriting an outcome that is already set.
				outcome.compareAndSet(null, "failed");
			}

			@Override
			public void onCodeReceived(String code, String redirectUri) {
			}
		});
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:50080/?from=google&code=c0de&state=" + signInState()).openConnection();
		int status = con.getResponseCode();
		// An error status puts its body on getErrorStream, so the page is read from whichever
		// stream matches the status; either way it must hold the localized login-failed text.
		String page = new String((status < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
		con.disconnect();
		assertTrue(status + " " + page, page.contains(Res.get("login.failed")));
		FxTestSupport.waitUntil(() -> outcome.get() != null, 10_000);
		assertEquals("failed", outcome.get());
		FxTestSupport.waitUntil(() -> !listening(50080), 10_000);
	}

	/**
	 * Marks a call still in progress; await compares by identity, so only this very instance
	 * counts as pending.
	 */
	private static final LoginPassword PENDING = new LoginPassword(null, null);

	/**
	 * Starts the call on the FX thread (it waits in a modal alert) and answers its result holder.
	 */
	private static AtomicReference<LoginPassword> signIn(Supplier<LoginPassword> call) {
		// Clearing first means signInState sees only the URL logged by this call.
		synchronized (log) {
			log.reset();
		}
		AtomicReference<LoginPassword> result = new AtomicReference<>(PENDING);
		// The call may block on the FX thread in its alert, so its answer is stored when it
		// returns instead of being awaited here.
		FxTestSupport.startOnFx(() -> result.set(call.get()));
		return result;
	}

	private static LoginPassword await(AtomicReference<LoginPassword> result) throws InterruptedException {
		FxTestSupport.waitUntil(() -> result.get() != PENDING, 10_000);
		return result.get();
	}

	/**
	 * The state of the logged sign-in URL, once the callback handler is in place (it is added before
	 * the browser is opened, which logs "Desktop is ...").
	 */
	private static String signInState() throws InterruptedException {
		// Captures the state parameter of the "Auth url:" line and requires "Desktop is" somewhere
		// after it, with (?s) letting .* cross lines. A match therefore also means the handler is
		// already installed.
		Pattern url = Pattern.compile("Auth url: \\S*[?&]state=([^&\\s]+)(?s).*Desktop is");
		AtomicReference<String> state = new AtomicReference<>();
		FxTestSupport.waitUntil(() -> {
			Matcher m;
			synchronized (log) {
				m = url.matcher(log.toString());
			}
			// Only the first match is stored, and the condition turns true once it is.
			return m.find() && state.compareAndSet(null, m.group(1));
		}, 10_000);
		return state.get();
	}

	private static int redirect(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			// getResponseCode sends the GET and returns the status without reading the body;
			// disconnect runs even if it throws.
			return con.getResponseCode();
		} finally {
			con.disconnect();
		}
	}

	private static boolean listening(int port) {
		// A successful connect means something listens on that loopback port, and a refused
		// connect answers false.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
