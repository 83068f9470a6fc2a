/*
 * Collects an email address and a manager name and turns them into a new-user request in two
 * chained background steps. ok lowercases and validates the email, then runs GetUserStateTask to
 * look up the address. Only when the lookup returns NoUser or Rejected does it start
 * RequestNewUserTask with the email and the manager text. The dialog's controls are disabled while
 * the lookup runs and are re-enabled in every completion handler. A sent request and a failed send
 * both return the dialog to EMAIL_CHECK, as back does.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewUserTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.TextUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Request a new user for an email address, naming a manager.
 */
public class NewUserPane extends LoginDialogPane {

    private TextField txtEmail;
    private TextField txtManager;

    public NewUserPane(LoginPasswordDialog dialog) {
        super(dialog);

        this.txtEmail = new TextField();
        this.txtManager = new TextField();

        this.txtEmail.setPromptText(Res.get("login.email.prompt"));
        this.txtManager.setPromptText(Res.get("login.manager.prompt"));

        this.getChildren().add(new Label(Res.get("login.email")));
        this.getChildren().add(txtEmail);

        this.getChildren().add(new Label(Res.get("login.manager")));
        this.getChildren().add(txtManager);

        // Enter in either field submits through the same path as ok, so validation and the
        // duplicate check always run first.
        this.txtEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                ok();
            }
        });

        this.txtManager.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                ok();
            }
        });
    }

    @Override
    public void onShow() {
        // The email field is refilled from the dialog's current email each time, and focus goes to
        // the manager field because it is the one still empty.
        this.txtEmail.setText(dialog.getCurrentEmail());
        this.txtManager.requestFocus();
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }

    @Override
    public void ok() {
        // Trim spaces and force lowercase.
        txtEmail.setText(txtEmail.getText().trim().toLowerCase());

        if (!TextUtil.isValidEmail(txtEmail.getText())) {
            Message.error(
                    Res.get("message.type.input.error"),
                    Res.get("login.bad.email.header"),
                    Res.get("login.bad.email.message"));
            return;
        }

        GetUserStateTask task = new GetUserStateTask(txtEmail.getText());
        task.setOnRunning(event -> {
            dialog.setAllEnabled(false);
        });

        task.setOnSucceeded(event -> {
            // The context gets the email and looked-up state before the branch, so it is updated
            // even when the address turns out to be a duplicate.
            LoginContext.inst().setEmail(txtEmail.getText());
            LoginContext.inst().setUserState(task.getValue());
            // Any state other than NoUser counts as an existing user and is reported as a
            // duplicate instead of being requested again, except Rejected: the rejected pane
            // offers a new request.
            if (task.getValue() != UserState.NoUser && task.getValue() != UserState.Rejected) {
                dialog.setAllEnabled(true);
                Message.error(Res.get("message.type.input.error"), Res.get("login.duplicate.username"));
            } else {
                // No re-enable happens here, so the controls disabled by the lookup stay disabled
                // until this second task succeeds or fails.
                RequestNewUserTask newUserTask = new RequestNewUserTask(txtEmail.getText(), txtManager.getText());
                newUserTask.setOnSucceeded(taskEvent -> {
                    dialog.setAllEnabled(true);

                    String header =
                            String.format(
                                    Res.get("login.new.user.message.sent.header"),
                                    txtEmail.getText());
                    Message.info(
                            Res.get("message.type.info"),
                            header,
                            Res.get("login.new.user.message.sent.message"));

                    dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                });
                newUserTask.setOnFailed(taskEvent -> {
                    dialog.setAllEnabled(true);
                    // Passing the task lets the error message draw on the failed task, with a
                    // fixed localised text.
                    Message.error(newUserTask, Res.get("login.bad.send"));
                    dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                });
                TaskUtil.start(newUserTask);
            }
        });

        // A failed lookup re-enables the controls but keeps this pane open, so the user can retry
        // without retyping.
        task.setOnFailed(event -> {
            dialog.setAllEnabled(true);
            String msg = String.format(Res.get("login.userstate.failed"), txtEmail.getText());
            Message.error(task, msg);
        });

        TaskUtil.start(task);
    }
}
