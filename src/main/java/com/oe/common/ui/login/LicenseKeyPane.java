/*
 * Takes a license key split over five text fields of four characters each. Each field filters
 * typed characters, moves focus to the next field when full, and spreads a whole pasted key across
 * all fields. On OK the segments are joined, upper-cased and checked with LicenseKeyUtil. A valid
 * key is saved under "license.key" and the dialog moves to the email stage; an invalid one shows
 * an error and focuses the first field again.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.LicenseKeyUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyPane extends LoginDialogPane {
	private static final Logger log = LoggerFactory.getLogger(LicenseKeyPane.class);
	/**
	 * AMOUNT times LENGTH, 5 × 4 = 20, is the full key length used by the paste handling and
	 * setWholeText.
	 */
	private static byte AMOUNT = 5;
	private static byte LENGTH = 4;
    TextField[] fields = new TextField[AMOUNT];

	public LicenseKeyPane(LoginPasswordDialog dialog) {
		super(dialog);
        HBox hBox = new HBox();
        hBox.setSpacing(10);
        for (int i = 0; i < AMOUNT; i++) {
            fields[i] = new TextField();
            hBox.getChildren().add(fields[i]);
        }
		getChildren().add(new Label(Res.get("license.key.enter.label")));
		getChildren().add(hBox);
        hBox.setAlignment(Pos.CENTER);
        // Each field but the last is linked to its successor for focus moves; the last gets null,
        // so focus stays put when it is full.
        for (int i = 0; i < AMOUNT - 1; i++) {
            installSegmentBehavior(fields[i], fields[i + 1]);
        }
        installSegmentBehavior(fields[AMOUNT - 1], null);
	}

    @Override
    public void onShow() {
    	for(int i=0;i<AMOUNT;i++) {
    		fields[i].clear();
    	}
        fields[0].requestFocus();
    }

    /**
     * Going back from this pane does nothing.
     */
    @Override
    public void back() {
    }

    @Override
    public void ok() {
        // Example: segments "ab12", "cd34" and so on join into one 20-character string, which is
        // upper-cased before verification and saving, so the case the user types does not matter.
        String key = Stream.of(fields).map(TextInputControl::getText).collect(Collectors.joining());
        key = key.toUpperCase();
        if (!LicenseKeyUtil.verify(key)) {
            Message.error(Res.get("message.type.input.error"),
                    Res.get("license.key.bad.header"),
                    Res.get("license.key.bad.message"));
            fields[0].selectAll();
            fields[0].requestFocus();
            return;
        }
        IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
        propertyService.put("license.key", key);
        propertyService.save();
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }

    /**
     * Precondition: newValue has at least 20 characters, or substring throws. Only the first 20
     * are used, four per field; for example, characters 8 to 11 go to the third field.
     */
    private void setWholeText(String newValue) {
        for (int i = 0; i < AMOUNT; i++) {
            fields[i].setText(newValue.substring(i * LENGTH, (i + 1) * LENGTH));
        }
    }

    private void installSegmentBehavior(TextField tf1, TextField tf2) {
        // The allowed set holds letters of both cases except o and O, digits 1 to 9 without 0,
        // plus # and &.
        tf1.addEventFilter(KeyEvent.KEY_TYPED, new LengthFilter(tf1, tf2, LENGTH, "abcdefghijklmnpqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&"));
        // Typing the fourth character makes the trimmed length 4, and focus jumps to the next
        // field. A value of 20 or more characters, which typing cannot produce past the key
        // filter, is treated as a paste: the clipboard, not the field, is read again and spread
        // over all fields.
        tf1.textProperty().addListener((observable, oldValue, newValue) -> {
            newValue = newValue.trim();
            if (newValue.length() == LENGTH && tf2 != null) {
                tf2.requestFocus();
            } else if (newValue.length() >= LENGTH * AMOUNT) {
                // a whole key was pasted: spread it over all segments
                try {
                    String trimmed = Clipboard.getSystemClipboard().getString().trim();
                    if (trimmed.length() >= LENGTH * AMOUNT) {
                        // Deferred with runLater so the fields are set after this change
                        // notification finishes rather than inside it.
                        Platform.runLater(() -> setWholeText(trimmed));
                    }
                } catch (Exception ex) {
                    // A clipboard without text makes getString() return null, and the resulting
                    // exception lands here; it is only logged.
                    log.error(ex.getMessage(), ex);
                }
            }
        });
        tf1.setOnKeyPressed(e->{
        	if(e.getCode().equals(KeyCode.ENTER)) {
        		ok();
        	}
        });    
    }

    
    /**
     * Key-typed filter for one segment. It consumes, and so blocks, Enter (moving focus to the
     * next field if there is one), any character outside the allowed set, and any character once
     * the field holds maxLength characters with nothing selected. With a selection, typing
     * replaces it, so the character is let through.
     */
    private class LengthFilter implements EventHandler<KeyEvent> {
        TextField textField;
        TextField next;
        int maxLength;
        String allowed;
        
        LengthFilter(TextField textField, TextField next, int maxLength,  String allowed) {
            this.textField = textField;
            this.next = next;
            this.maxLength = maxLength;
            this.allowed = allowed;
        }


    	@Override
        public void handle(KeyEvent event) {
            if (event.getCode().equals(KeyCode.ENTER)) {
                if (next != null) {
                    next.requestFocus();
                }
                event.consume();
            } else if (!allowed.contains(event.getCharacter())) {
                event.consume();
            } else if (textField.getLength() >= maxLength && textField.getSelectedText().isEmpty()) {
                event.consume();
            }
        }
    
	}
}
