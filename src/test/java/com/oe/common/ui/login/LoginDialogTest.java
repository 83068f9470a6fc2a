/*
 * Walks the login dialog through its stages by typing into fields and pressing buttons found by
 * their resource texts. After each step it checks the message shown, the stage reached and what
 * the backend store and settings hold. openLogin runs checkLogin on the FX thread without waiting,
 * then polls the open windows until a LoginPasswordDialog appears. closeLogin keeps hiding login
 * windows and message panes until checkLogin has ended. Tests reach later stages by setting the
 * email and stage directly, and they prepare users through the login and request tasks.
 */
package com.oe.common.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.PropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.tasks.LoginSetPasswordTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.tasks.RequestNewUserTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.LicenseKeyUtil;

import backend.BackendStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The login dialog as RestClient.checkLogin opens it, driven as a user against the backend
 * stand-in. The stand-in refuses the licence login, so the stages behind it are reached by the
 * test's own setCurrentStage, with the unauthenticated session of a seeded user.
 */
public class LoginDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set when checkLogin ends, by a login or by NotLoggedInException; closeLogin and
	 * passwordLoginEndsTheCheck wait on it.
	 */
	private final AtomicBoolean ended = new AtomicBoolean();
	private PropertyService settings;
	private BackendStore store;
	private LoginPasswordDialog dialog;

	@Before
	public void openLogin() throws Exception {
		// settings is the PropertyService the tests later read last.login and license.key from.
		settings = TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		store = TestEnvironment.backend().getStore();
		// Cleared so no user from an earlier test is logged in when checkLogin runs.
		LoginContext.inst().clear();
		FxTestSupport.startOnFx(() -> {
			try {
				RestClient.getInstance().checkLogin();
			} catch (NotLoggedInException e) {
				// closed without login data
			} finally {
				ended.set(true);
			}
		});
		// Polls every 50 ms for up to 10 seconds; the dialog is found as the root of a showing
		// window's scene.
		long end = System.currentTimeMillis() + 10_000;
		while (dialog == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			dialog = FxTestSupport.onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> w.getScene().getRoot()).filter(LoginPasswordDialog.class::isInstance)
				.map(LoginPasswordDialog.class::cast).findFirst().orElse(null));
		}
		assertNotNull("no login dialog showed", dialog);
	}

	/** Closes the login windows (checkLogin asks again after a failed login) and stray messages. */
	@After
	public void closeLogin() throws Exception {
		FxTestSupport.waitUntil(() -> {
			// Each poll hides every showing login window and message pane without waiting for the
			// FX thread, then reports whether checkLogin has ended.
			FxTestSupport.startOnFx(() -> Window.getWindows().stream().filter(Window::isShowing)
				.filter(w -> w.getScene().getRoot() instanceof LoginPasswordDialog || w.getScene().getRoot() instanceof DialogPane)
				.collect(Collectors.toList()).forEach(Window::hide));
			return ended.get();
		}, 10_000);
	}

	@Test
	public void licenceKeyStageShowsTheBadKeyError() throws Exception {
		assertEquals(LoginStage.LICENSE_CHECK, dialog.getCurrentStage());
		String key = "ABCDEFGHJKLMNPQRSTUV";
		// The key fails verification, so the dialog has to reject it.
		assertFalse(LicenseKeyUtil.verify(key));
		List<TextField> segments = fields();
		FxTestSupport.runFx(() -> {
			// The key fills the segments four characters each, in order: segment 0 gets characters
			// 0 to 3, segment 1 gets 4 to 7, and so on.
			for (int i = 0; i < segments.size(); i++) {
				segments.get(i).setText(key.substring(i * 4, i * 4 + 4));
			}
		});
		press(Res.get("common.ok"));
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("license.key.bad.header")));
		assertEquals(LoginStage.LICENSE_CHECK, dialog.getCurrentStage());
		// A refused key is not stored in the settings.
		assertNull(settings.get("license.key"));
	}

	@Test
	public void emailStageShowsTheRefusedLicenceLogin() throws Exception {
		toStage("", LoginStage.EMAIL_CHECK);
		// The email is typed with surrounding spaces and capitals; the refused licence login still
		// gives the messages checked below.
		FxTestSupport.runFx(() -> fieldsNow().get(0).setText(" Alice@Example.com "));
		press(Res.get("common.ok"));
		String shown = FxTestSupport.answerDialog(ButtonType.OK);
		assertTrue(shown, shown.contains(Res.get("login.context.failed")) && shown.contains(Res.get("login.login.bad.password")));
		assertEquals(LoginStage.EMAIL_CHECK, dialog.getCurrentStage());
		// No unauthenticated user is kept after the refusal.
		assertNull(LoginContext.inst().getUnAuthUser());
	}

	@Test
	public void passwordLoginEndsTheCheck() throws Exception {
		toStage("alice@example.com", LoginStage.EMAIL_PASSWORD_CHECK);
		TextField password = fields().get(1);
		FxTestSupport.runFx(() -> password.setText("wrong-pass"));
		press(Res.get("common.ok"));
		// A wrong password shows the bad-password message, and the same field then takes the right
		// one.
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("login.login.bad.password")));
		FxTestSupport.runFx(() -> password.setText("alice-pass-1"));
		press(Res.get("common.ok"));
		FxTestSupport.waitUntil(ended::get, 10_000);
		// A successful login ends checkLogin, logs in user 101 and stores the email as last.login.
		assertEquals(101, LoginContext.inst().getCurrentUserId());
		assertEquals("alice@example.com", settings.get("last.login"));
	}

	@Test
	public void forgotPasswordSendsAResetCode() throws Exception {
		// The user is requested, approved and given a password with the approval code, so the
		// password stage applies to it.
		String code = approvedUser("fay@example.com");
		run(new LoginSetPasswordTask(code, "fay@example.com", "fay-pass-1"));
		toStage("fay@example.com", LoginStage.EMAIL_PASSWORD_CHECK);
		press(Res.get("home.button.forgot"));
		FxTestSupport.waitUntil(() -> dialog.getCurrentStage() == LoginStage.FORGOT_PASSWORD, 5_000);
		TextField email = fields().get(0);
		// The forgot stage is filled in with the email from the previous stage.
		assertEquals("fay@example.com", email.getText());

		FxTestSupport.runFx(() -> email.setText("nobody@example.com"));
		press(Res.get("common.ok"));
		// An unknown email shows the bad-email header and keeps the forgot stage.
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("login.bad.email.header")));
		assertEquals(LoginStage.FORGOT_PASSWORD, dialog.getCurrentStage());

		FxTestSupport.runFx(() -> email.setText("fay@example.com"));
		press(Res.get("common.ok"));
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("login.password.reset.sent.header")));
		FxTestSupport.waitUntil(() -> dialog.getCurrentStage() == LoginStage.RESET_PASSWORD, 5_000);
		// Once the code is sent, the store marks the user as in password reset.
		assertEquals(BackendStore.PASSWORD_RESET, store.getUserState("fay@example.com"));
	}

	@Test
	public void passwordResetSetsTheNewPassword() throws Exception {
		String code = approvedUser("rita@example.com");
		// A wrong code fails to set the password and sends the dialog back to the email stage.
		resetWith("WRONG123");
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("login.set.password.fail.header")));
		FxTestSupport.waitUntil(() -> dialog.getCurrentStage() == LoginStage.EMAIL_CHECK, 5_000);

		// With the approval code the reset succeeds; the new password is then checked by a direct
		// authenticated login.
		resetWith(code);
		assertTrue(FxTestSupport.answerDialog(ButtonType.OK).contains(Res.get("login.set.password.success.message")));
		FxTestSupport.waitUntil(() -> dialog.getCurrentStage() == LoginStage.EMAIL_CHECK, 5_000);
		new LoginAuthenticatedTask("rita@example.com", "rita-pass-1").call();
		assertEquals("rita@example.com", LoginContext.inst().getAuthUser().getUser().getEmail());
	}

	@Test
	public void newUserRequestAwaitsApproval() throws Exception {
		unauthenticatedSession();
		String shown = requestAccess("nina@example.com");
		// The sent message names the email through the format string of its resource.
		assertTrue(shown, shown.contains(String.format(Res.get("login.new.user.message.sent.header"), "nina@example.com")));
		FxTestSupport.waitUntil(() -> dialog.getCurrentStage() == LoginStage.EMAIL_CHECK, 5_000);
		assertEquals(BackendStore.AWAITING_APPROVAL, store.getUserState("nina@example.com"));
		// a second request finds the user awaiting approval
		assertTrue(requestAccess("nina@example.com").contains(Res.get("login.duplicate.username")));
		// The duplicate request leaves the dialog on the new-user stage.
		assertEquals(LoginStage.NEW_USER, dialog.getCurrentStage());
	}

	@Test
	public void rejectedStageSendsANewRequest() throws Exception {
		unauthenticatedSession();
		// the stage the email stage gives dave's state approval_rejected
		toStage("dave@example.com", LoginStage.LOGIN_REJECTED);
		// OK is disabled on the rejected stage, so the new-request button is the way forward.
		assertTrue(FxTestSupport.onFx(() -> button(Res.get("common.ok")).isDisabled()));
		press(Res.get("login.button.new.request"));
		FxTestSupport.waitUntil(() -> dialog.getCurrentStage() == LoginStage.NEW_USER, 5_000);
		String shown = sendRequest("dave@example.com");
		assertTrue(shown, shown.contains(String.format(Res.get("login.new.user.message.sent.header"), "dave@example.com")));
		assertEquals(BackendStore.AWAITING_APPROVAL, store.getUserState("dave@example.com"));
		// back to the seeded state, which other tests read
		store.rejectUser("dave@example.com");
	}

	/** The pre-login calls carry the unauthenticated session's token: here a seeded user's. */
	private static void unauthenticatedSession() throws Exception {
		new LoginUnauthenticatedTask("bob@example.com", "bob-pass-22").call();
	}

	/** Requests an account for email, has the stand-in approve it and answers the code it mails. */
	private String approvedUser(String email) throws Exception {
		unauthenticatedSession();
		// approveUser's return value is the code that is later used to set or reset the password.
		run(new RequestNewUserTask(email, "bob@example.com"));
		return store.approveUser(email);
	}

	/** Fills the new-user stage for email, naming Bob as manager, and answers the message shown. */
	private String requestAccess(String email) throws Exception {
		toStage(email, LoginStage.NEW_USER);
		return sendRequest(email);
	}

	/** Names Bob as manager in the new-user stage showing email, presses OK and answers the message. */
	private String sendRequest(String email) throws Exception {
		List<TextField> fields = fields();
		// The new-user stage shows the email set by toStage in its first field.
		assertEquals(email, fields.get(0).getText());
		FxTestSupport.runFx(() -> fields.get(1).setText("bob@example.com"));
		press(Res.get("common.ok"));
		return FxTestSupport.answerDialog(ButtonType.OK);
	}

	/**
	 * Fills the reset stage for the fixed user: field 1 takes the code, fields 2 and 3 take the
	 * new password twice, and OK is pressed without waiting for the result.
	 */
	private void resetWith(String code) throws Exception {
		toStage("rita@example.com", LoginStage.RESET_PASSWORD);
		List<TextField> fields = fields();
		FxTestSupport.runFx(() -> {
			fields.get(1).setText(code);
			fields.get(2).setText("rita-pass-1");
			fields.get(3).setText("rita-pass-1");
		});
		press(Res.get("common.ok"));
	}

	private static void run(javafx.concurrent.Task<?> task) throws Exception {
		// The task runs on the calling thread, and get rethrows any failure, so a failing task
		// fails the test.
		task.run();
		task.get();
	}

	private void toStage(String email, LoginStage stage) throws Exception {
		// The email is set before the stage, and the new stage then shows it, as sendRequest
		// checks.
		FxTestSupport.runFx(() -> {
			dialog.setCurrentEmail(email);
			dialog.setCurrentStage(stage);
		});
	}

	/** The text and password fields of the stage shown, top to bottom. */
	private List<TextField> fields() throws Exception {
		return FxTestSupport.onFx(this::fieldsNow);
	}

	private List<TextField> fieldsNow() {
		// Called on the FX thread, either directly inside runFx or through fields().
		return dialog.lookupAll(".text-field").stream().map(TextField.class::cast).collect(Collectors.toList());
	}

	private ButtonBase button(String text) {
		// Hyperlinks are included so links such as forgot-password can be pressed by their text; a
		// text that matches nothing throws.
		return Stream.concat(dialog.lookupAll(".button").stream(), dialog.lookupAll(".hyperlink").stream())
			.map(ButtonBase.class::cast).filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
	}

	/** Presses a button or link without waiting, since it may open a modal message. */
	private void press(String text) throws Exception {
		ButtonBase button = FxTestSupport.onFx(() -> button(text));
		FxTestSupport.startOnFx(button::fire);
	}
}
