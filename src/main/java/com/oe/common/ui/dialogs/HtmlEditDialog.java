/*
 * Shows a resizable HTML editor with a hint above it, preloaded with the given HTML; closing with
 * the button labelled OK yields the editor's current HTML, while Cancel yields null.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.ui.Forms;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.HTMLEditor;
import javafx.util.Callback;

/**
 * HTML editing dialog
 */
public class HtmlEditDialog extends Dialog<String> {

  private BorderPane content;

  private Node hint;

  private ScrollPane scrollPane;

  private HTMLEditor textArea;

  /**
   * Creates dialog
   *
   * @param title       dialog title
   * @param hintText    hint param
   * @param initialText initial text
   */
  public HtmlEditDialog(String title, String hintText, String initialText) {
    content = Forms.createBorderPane();
    scrollPane = new ScrollPane();
    textArea = new HTMLEditor();

    setTitle(title);
    getDialogPane().getStylesheets().add("style.css");


    hint = Forms.createHint(hintText);
    content.setTop(hint);

    scrollPane.setContent(textArea);

    textArea.setHtmlText(initialText);
    content.setCenter(textArea);

    getDialogPane().setContent(content);
    getDialogPane().setPrefSize(650, 500);
    setResizable(true);
    // This custom button type is not ButtonType.OK, so the converter below recognises it by its
    // label rather than by identity.
    ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.RIGHT);
    getDialogPane().getButtonTypes().addAll(ok,  ButtonType.CANCEL);
    setResultConverter(new MyResultConverter());
    // The focus request is queued on the FX thread to run after the constructor returns, not while
    // the editor is still being assembled.
    Platform.runLater(() -> textArea.requestFocus());
  }

  private class MyResultConverter implements Callback<ButtonType, String> {
    @Override
    public String call(ButtonType button) {
      // Any button labelled "OK" returns the HTML; Cancel's label differs, so it falls through to
      // null.
      if (button.getText().equals("OK")) {
        return textArea.getHtmlText();
      }
      return null;
    }
  }
}
