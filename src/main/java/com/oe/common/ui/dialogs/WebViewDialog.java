package com.oe.common.ui.dialogs;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.web.WebView;

/**
 * Resizable dialog containing a {@link WebView} ({@link #webView})
 * that displays the URI passed to {@link #navigate(String)}.<br>
 * The only button is {@link ButtonType#CLOSE}.
 */
public class WebViewDialog extends Dialog<Boolean> {


  /**
   * View the given website
   */
  private final WebView webView;


  /**
   * Creates dialog
   */
  public WebViewDialog() {
    // Only CLOSE is offered, so no Boolean result is set; the dialog is used just for viewing.
    setResizable(true);
    webView = new WebView();
    getDialogPane().setContent(webView);
    getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
  }

  /**
   * Loads the given website and points the {@link #webView} to it.
   *
   * @param uri the address to load
   */
  public void navigate(String uri) {
    // Loading is asynchronous; this returns before the page has finished loading.
    webView.getEngine().load(uri);
  }
}
