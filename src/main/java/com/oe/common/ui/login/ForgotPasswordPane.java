/*
 * Requests a password reset for an email in two steps. A user-state lookup runs first; then,
 * unless the address has no user, a request task runs, whose success leads to the reset-password
 * stage and whose failure returns to the email stage. The email is filled in from the dialog and
 * recorded with its state in LoginContext after the lookup.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewPasswordTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class ForgotPasswordPane extends LoginDialogPane {

    private TextField txtEmail = new TextField();

	public ForgotPasswordPane(LoginPasswordDialog dialog) {
		super(dialog);
		Label hint = new Label(Res.get("login.forgot.hint"));
		hint.setWrapText(true);
		getChildren().add(hint);
		getChildren().add(new Label(Res.get("login.email")));
		getChildren().add(txtEmail);
		setMinHeight(300);
	}

	@Override
	public void onShow() {
		txtEmail.setText(dialog.getCurrentEmail());
		
	}

	@Override
	public void back() {
		dialog.setCurrentStage(LoginStage.EMAIL_PASSWORD_CHECK);
	}

	@Override
	public void ok() {
        // The field text is used as typed; no format check runs at this stage.
        GetUserStateTask task = new GetUserStateTask(txtEmail.getText());
        task.setOnRunning(e -> dialog.setAllEnabled(false));
        task.setOnSucceeded(e -> {
        	LoginContext.inst().setEmail(txtEmail.getText());
        	LoginContext.inst().setUserState(task.getValue());
        	// An unknown address only shows an error and enables the dialog again; the stage does
        	// not change.
        	if(task.getValue()==UserState.NoUser) {
                Message.error(Res.get("message.type.input.error"),
                        Res.get("login.bad.email.header"));
                dialog.setAllEnabled(true);
        	} else {
            	// The request task sets no running handler, so the dialog stays disabled from the
            	// lookup until one of the request handlers enables it again.
            	RequestNewPasswordTask requestTask = new RequestNewPasswordTask(txtEmail.getText());
            	requestTask.setOnSucceeded(event->{
                	dialog.setAllEnabled(true);
                    Message.info(Res.get("message.type.info"),
                    		Res.get("login.password.reset.sent.header"),
                    		Res.get("login.password.reset.sent.message"));
                    dialog.setCurrentStage(LoginStage.RESET_PASSWORD);
                });
                requestTask.setOnFailed(event->{
                    dialog.setAllEnabled(true);
                    Message.error(requestTask,
                            Res.get("login.password.reset.fail"));
                    dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                });
                TaskUtil.start(requestTask);
        	}
        });
        // A failed lookup enables the dialog again and stays on this stage.
        task.setOnFailed(e -> {
            dialog.setAllEnabled(true);
            String msg=String.format(Res.get("task.userstate.failed"),txtEmail.getText());
            Message.error(task, msg);
        });
        TaskUtil.start(task);
	}

}
