/*
 * Final password step: shows the email chosen earlier and a password field, checks that both are
 * non-empty, then runs an authenticated login task in the background. On success it saves the
 * email as "last.login", hands the password to the dialog and closes the dialog. On failure it
 * logs and shows the error and leaves the dialog open. A link switches to the forgot-password
 * stage.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailPasswordPane extends LoginDialogPane {
	private static final Logger log = LoggerFactory.getLogger(EmailPasswordPane.class);
	private TextField txtEmail = new TextField();
	private PasswordField txtPassword = new PasswordField();
	private Hyperlink btnForgot = new Hyperlink(Res.get("home.button.forgot"));
	
	public EmailPasswordPane(LoginPasswordDialog dialog) {
		super(dialog);
		getChildren().add(new Label(Res.get("login.email")));
		getChildren().add(txtEmail);

		getChildren().add(new Label(Res.get("login.password.label")));
		getChildren().add(txtPassword);
		
		getChildren().add(btnForgot);
		
		txtPassword.setOnKeyPressed(e->{
        	if(e.getCode().equals(KeyCode.ENTER)) {
        		ok();
        	}
        });

		txtEmail.setOnKeyPressed(e->{
       	if(e.getCode().equals(KeyCode.ENTER)) {
       		ok();
       	}
		});
		
		btnForgot.setOnAction(e->forgot());
        
	}

	@Override
	public void onShow() {
		// The email comes from the dialog, where the email stage set it. The password is cleared
		// on every show so an earlier entry is not reused, and focus goes to the password because
		// the email is already filled.
		txtEmail.setText(dialog.getCurrentEmail());
        txtPassword.clear();
        txtPassword.requestFocus();
	}
	
	@Override
	public void back() {
		dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
	}

	@Override
	public void ok() {
        // Each empty field gets its own message and stops submission before any task starts.
        if(txtEmail.getText().isEmpty()) {
            Message.error(Res.get("message.type.input.error"),
                    Res.get("login.empty.email.header"),
                    Res.get("login.empty.email.message"));
            return;
        }
        if(txtPassword.getText().isEmpty()) {
            Message.error(Res.get("message.type.input.error"),
                    Res.get("login.empty.password.header"),
                    Res.get("login.empty.password.message"));
            return;
        }
        LoginAuthenticatedTask task = new LoginAuthenticatedTask(txtEmail.getText(), txtPassword.getText());
        task.setOnRunning(e->dialog.setAllEnabled(false));
        task.setOnSucceeded(e->{
        	dialog.setAllEnabled(true);
            prop.put("last.login", txtEmail.getText());
            prop.save();
            // The password is stored on the dialog before close(), so it is already set when the
            // dialog closes.
            dialog.setCurrentPassword(txtPassword.getText());
            dialog.close();
        });
        task.setOnFailed(e->{
        	dialog.setAllEnabled(true);
        	// Only the exception message is logged; the task itself is passed to Message.error
        	// along with the localized text.
        	log.error(Res.get("login.login.failed"), task.getException().getMessage());
        	Message.error(task, Res.get("login.login.failed"));
        });
        TaskUtil.start(task);
	}
	
	private void forgot() {
		dialog.setCurrentStage(LoginStage.FORGOT_PASSWORD);
	}
}
