/*
 * Builds an About box with a Close button and a centred vertical stack, spaced 10 pixels apart,
 * holding a logo image, the application name from the resource bundle, and a version line and a
 * build line.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 * The About application dialog.
 */
public class AboutDialog extends Dialog {

	// Paperback price
	public static final String PAPERBACK_PRICE = "Paperback$10.90";

	/** Display a modal dialog showing the application name, version and build number. */
	public AboutDialog() {
		super();
		
		setTitle(Res.get("home.appname"));
		getDialogPane().getStylesheets().add("style.css");
		getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
		
		VBox vBox = new VBox(10);
		vBox.getStyleClass().add("about");
		vBox.setAlignment(Pos.CENTER);
		getDialogPane().setContent(vBox);

		vBox.getChildren().add(new ImageView(new Image("image/OUTCOME-ENGENUITY1.png")));
		
		vBox.getChildren().add(new Label(Res.get("home.appname")));
		// The version and build lines each format the literal 1 into their resource pattern.
		vBox.getChildren().add(new Label(String.format(Res.get("home.version"), 1)));
		vBox.getChildren().add(new Label(String.format(Res.get("home.build"), 1)));
	}

}
