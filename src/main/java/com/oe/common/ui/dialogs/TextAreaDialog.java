/*
 * Shows a resizable plain-text editor with a hint above it, preloaded with the given text and
 * wrapping long lines; OK yields the area's current text, while Cancel or any other button yields
 * null.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.ui.Forms;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

/**
 * Text area editing dialog with scrollbars
 */
public class TextAreaDialog extends Dialog<String> {

  private BorderPane content;

  private Node hint;

  private ScrollPane scrollPane;

  private TextArea textArea;

  /**
   * Creates dialog
   *
   * @param title       dialog title
   * @param hintText    hint param
   * @param initialText initial text
   */
  public TextAreaDialog(String title, String hintText, String initialText) {
    content = Forms.createBorderPane();
    scrollPane = new ScrollPane();
    textArea = new TextArea();

    setTitle(title);
    getDialogPane().getStylesheets().add("style.css");


    hint = Forms.createHint(hintText);
    content.setTop(hint);

    scrollPane.setContent(textArea);

    textArea.setText(initialText);
    // Wrapping keeps long lines within the area's width instead of requiring horizontal scrolling.
    textArea.setWrapText(true);
    content.setCenter(textArea);

    getDialogPane().setContent(content);
    getDialogPane().setPrefSize(500, 500);
    setResizable(true);
    getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    setResultConverter(new MyResultConverter());
    // The focus request is queued on the FX thread to run after construction, so typing can begin
    // in the text area.
    Platform.runLater(() -> textArea.requestFocus());
  }

  private class MyResultConverter implements Callback<ButtonType, String> {
    @Override
    public String call(ButtonType button) {
      // Compared by identity with the built-in ButtonType.OK added above; any other button,
      // including Cancel, returns null.
      if (button == ButtonType.OK) {
        return textArea.getText();
      }
      return null;
    }
  }
}
