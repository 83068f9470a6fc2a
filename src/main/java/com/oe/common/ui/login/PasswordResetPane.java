/*
 * Lets a user set a new password using a reset token. The email, token and password typed twice
 * are checked locally, then sent together in LoginSetPasswordTask. onShow refills the email from
 * the dialog and clears the token and both password fields, so earlier input does not linger.
 * Whichever way the task ends, the controls are re-enabled and the dialog returns to EMAIL_CHECK.
 * The send-again link moves to FORGOT_PASSWORD instead.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.tasks.LoginSetPasswordTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;

import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

/**
 * Allow a user to reset their password
 */
public class PasswordResetPane extends LoginDialogPane {

    private TextField txtEmail;
    private TextField authToken;
    private PasswordField passwordValue;
    private PasswordField confirmValue;
    private Hyperlink sendAgain;

    public PasswordResetPane(LoginPasswordDialog dialog) {
        super(dialog);
        this.txtEmail = new TextField();
        this.authToken = new TextField();
        this.passwordValue = new PasswordField();
        this.confirmValue = new PasswordField();
        this.sendAgain = new Hyperlink(Res.get("login.send.again"));

        this.getChildren().add(new Label(Res.get("login.email")));
        this.getChildren().add(txtEmail);

        HBox hBox = new HBox(new Label(Res.get("login.reset.token")), sendAgain);
        hBox.setSpacing(10);
        hBox.setAlignment(Pos.CENTER_LEFT);

        this.getChildren().add(hBox);

        this.getChildren().add(authToken);
        this.getChildren().add(new Label(Res.get("login.password.label")));
        this.getChildren().add(passwordValue);
        this.getChildren().add(new Label(Res.get("login.password.confirm.label")));
        this.getChildren().add(confirmValue);

        // The send-again link leaves this pane for the FORGOT_PASSWORD stage rather than sending
        // anything from here.
        this.sendAgain.setOnAction(event -> sendAgain());

        // Enter in the first password field only moves focus to the confirmation. Only Enter in
        // the confirmation submits; the email and token fields have no key handler.
        this.passwordValue.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                confirmValue.requestFocus();
            }
        });

        this.confirmValue.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                ok();
            }
        });
    }

    @Override
    public void onShow() {
        this.txtEmail.setText(dialog.getCurrentEmail());
        this.authToken.clear();
        this.passwordValue.clear();
        this.confirmValue.clear();
        // Focus starts on the token, the field the user must fill first.
        this.authToken.requestFocus();
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }

    @Override
    public void ok() {
        // Trimming happens before every check and changes the stored value. A password of only
        // spaces counts as empty, and " secret12 " is saved as "secret12".
        authToken.setText(authToken.getText().trim());
        passwordValue.setText(passwordValue.getText().trim());
        confirmValue.setText(confirmValue.getText().trim());

        // Checks run in a fixed order: token present, both passwords present, passwords equal,
        // then length. The first one that fails shows its message and stops submission.
        if (authToken.getText().isEmpty()) {
            Message.error(
                    Res.get("message.type.input.error"),
                    Res.get("login.auth.token.missing.header"),
                    Res.get("login.auth.token.missing.message"));
            return;
        }

        if (passwordValue.getText().isEmpty() || confirmValue.getText().isEmpty()) {
            Message.error(
                    Res.get("message.type.input.error"),
                    Res.get("login.empty.passwords.header"),
                    Res.get("login.empty.passwords.message"));
            return;
        }

        // On a mismatch both password fields are cleared but the token is kept, so only the
        // passwords need retyping.
        if (!passwordValue.getText().equals(confirmValue.getText())) {
            Message.error(
                    Res.get("message.type.input.error"),
                    Res.get("login.match.passwords.header"),
                    Res.get("login.match.passwords.message"));
            passwordValue.setText("");
            confirmValue.setText("");
            return;
        }

        // Checking only the first field is enough because equality was confirmed above. Length is
        // counted after trimming, so "abc1234" (7) is rejected and "abcd1234" (8) passes.
        if (passwordValue.getText().length() < 8) {
            Message.error(
                    Res.get("message.type.input.error"),
                    Res.get("login.short.password.header"),
                    Res.get("login.short.password.message"));
            passwordValue.setText("");
            confirmValue.setText("");
            return;
        }

        // The email is sent as it stands in the field; unlike the other inputs it is not trimmed
        // or checked in this method.
        LoginSetPasswordTask task = new LoginSetPasswordTask(
                authToken.getText(),
                txtEmail.getText(),
                passwordValue.getText());

        task.setOnRunning(event -> dialog.setAllEnabled(false));

        task.setOnSucceeded(event -> {
            Message.info(
                    Res.get("message.type.info"),
                    Res.get("login.set.password.success.message"));
            dialog.setAllEnabled(true);
            dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
        });

        // Failure is reported with a fixed header and message and then resets to EMAIL_CHECK like
        // success, so the token and passwords must be entered again.
        task.setOnFailed(event -> {
            Message.info(Res.get("message.type.info"),
                    Res.get("login.set.password.fail.header"),
                    Res.get("login.set.password.fail.message"));
            dialog.setAllEnabled(true);
            dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
        });

        TaskUtil.start(task);
    }

    /**
     * The stage change is the only effect. Input typed here is cleared by onShow the next time
     * this pane is shown.
     */
    private void sendAgain() {
        dialog.setCurrentStage(LoginStage.FORGOT_PASSWORD);
    }
}
