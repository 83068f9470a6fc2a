/*
 * Collects the user's email, checks its shape, then runs two background tasks in sequence: an
 * unauthenticated session login first and, once it succeeds, a user-state lookup. The lookup
 * stores its results in LoginContext and picks the next login stage. The dialog is disabled while
 * either task runs, and every success or failure handler enables it again. The address is saved
 * under "last.login" only when the lookup finds an existing user, and that saved value is filled
 * in when the pane is shown again.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class EmailPane extends LoginDialogPane {
	TextField txtEmail = new TextField();
	
	public EmailPane(LoginPasswordDialog dialog) {
		super(dialog);
		
		getChildren().add(new Label(Res.get("login.email")));
		getChildren().add(txtEmail);

        // Enter in the field submits through ok().
        txtEmail.setOnKeyPressed(e->{
        	if(e.getCode().equals(KeyCode.ENTER)) {
        		ok();
        	}
        });
	}

	@Override
	public void onShow() {
		// Fills in the address saved after the last lookup that found an existing user; with no
		// saved value the field keeps whatever it held.
		String last=prop.get("last.login");
		if(last!=null) {
			txtEmail.setText(last);
		}
		txtEmail.requestFocus();
	}

	@Override
	public void back() {
		dialog.setCurrentStage(LoginStage.LICENSE_CHECK);
	}

	@Override
	public void ok() {
		// Normalizes in place so the later checks, the task and the saved property all see the
		// trimmed lower-case text; blank input returns without any error message.
		txtEmail.setText(txtEmail.getText().trim().toLowerCase());
		if(txtEmail.getText().isEmpty()) {
			return;
		}
		int indexAt = txtEmail.getText().indexOf('@');
		int lastIndexAt = txtEmail.getText().lastIndexOf('@');
        int indexDot = txtEmail.getText().lastIndexOf('.');
        if (indexAt >= 1 && indexDot >= indexAt && indexAt == lastIndexAt) {
            // at least one char left of the '@', '.' after '@' and only ONE '@' char
            dialog.setCurrentEmail(txtEmail.getText());
            GetUserStateTask task = new GetUserStateTask (txtEmail.getText());
            task.setOnRunning(e -> dialog.setAllEnabled(false));
            // Runs after the lookup finishes; the email, state and auth service go into
            // LoginContext before the branching below.
            task.setOnSucceeded(e -> {
            	LoginContext.inst().setEmail(txtEmail.getText());
            	LoginContext.inst().setUserState(task.getValue());
            	LoginContext.inst().setAuthService(task.getAuthService());
                dialog.setAllEnabled(true);
                if(task.getValue()==UserState.UserExists) {
                	IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
                	propertyService.put("last.login", txtEmail.getText());
                	propertyService.save();
                	// For an existing user whose auth service is not OE, no stage change happens
                	// here, so this pane stays shown.
                	if(task.getAuthService()==AuthService.OE) {
	                	dialog.setCurrentStage(LoginStage.EMAIL_PASSWORD_CHECK);
                	}
                } else if(task.getValue()==UserState.PasswordReset){
                	dialog.setCurrentStage(LoginStage.RESET_PASSWORD);
                } else if (task.getValue()==UserState.AwaitingApprovals) {
                	Message.info(Res.get("message.type.info"),
                            Res.get("login.awaiting.approval.header"),
                            Res.get("login.awaiting.approval.message")); 
                } else if(task.getValue()==UserState.Rejected) {
                	dialog.setCurrentStage(LoginStage.LOGIN_REJECTED);
                } else {
                	// Any other state is treated as an unknown address: confirming moves to
                	// new-user registration, and declining keeps the email stage.
                	String header=Res.get("login.bad.username.header");
                	String msg=String.format(Res.get("login.bad.username.message"),txtEmail.getText());
                	if(Message.confirm(Res.get("message.type.more"),header, msg)) {
                		dialog.setCurrentStage(LoginStage.NEW_USER);

                	} else {
                		dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                	}
                }
            });
            task.setOnFailed(e -> {
                dialog.setAllEnabled(true);
                String msg =String.format(Res.get("login.userstate.failed"),txtEmail.getText());
                Message.error(task, msg);
            });

            // The user-state task is started only from this task's success handler, so the lookup
            // always runs after the unauthenticated login succeeds; if that login fails, the
            // lookup never starts.
            String username = LoginContext.inst().calcUnauthenticatedUserEmail();
            String password = LoginContext.inst().calcUnauthenticatedUserPassword();
            LoginUnauthenticatedTask contextTask = new LoginUnauthenticatedTask(username, password);
            contextTask.setOnRunning(e->dialog.setAllEnabled(false));
            contextTask.setOnSucceeded(e->TaskUtil.start(task));
            contextTask.setOnFailed(e->{
            	dialog.setAllEnabled(true);
            	Message.error(contextTask, Res.get("login.context.failed"));
            }
            );
            TaskUtil.start(contextTask);
        } else {
            String title=Res.get("message.type.input.error");
			String header = Res.get("login.bad.email.header");
			String msg = Res.get("login.bad.email.message");
			Message.error(title,header,msg);
            // Selecting the text lets the user retype the address at once.
            txtEmail.selectAll();
            txtEmail.requestFocus();
            return;
		}
	}
}
