/*
 * Tells the user their login was rejected and offers a button that starts a new request at the
 * new-user stage. Going back returns to the email stage, and showing or confirming does nothing.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.ui.dialogs.LoginPasswordDialog;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class LoginRejectedPane extends LoginDialogPane {
	Button butNewRequest = new Button(Res.get("login.button.new.request"));

	public LoginRejectedPane(LoginPasswordDialog dialog) {
		super(dialog);
		butNewRequest.getStyleClass().add("button-blue");
		Label label = new Label(Res.get("login.rejected"));
		label.setWrapText(true);
		getChildren().add(label);
		HBox hBox = new HBox(butNewRequest);
		hBox.setAlignment(Pos.CENTER);
		getChildren().add(hBox);

		butNewRequest.setOnAction(e->dialog.setCurrentStage(LoginStage.NEW_USER));
	}

	@Override
	public void onShow() {
	}

	@Override
	public void back() {
		dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
	}

	@Override
	public void ok() {
	}
}
