package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a non-modal dialog with a webview of the given link when requested (determined by means of {@link IPropertyService}).<br>
 * When the CheckBox "Dont show again" is selected on close, the build number is written to property value "last.whatsnew".
 * When forced, the CheckBox is selected automatically.
 */
public class WhatsNewDialog extends Dialog {

  private static final Logger log = LoggerFactory.getLogger(WhatsNewDialog.class);

  /**
   * Build number compared with the last shown one
   */
  private final int buildToCheck;

  /**
   * Location of link to news file
   */
  private final String link;

  private final IPropertyService prop;

  private CheckBox chkDontShow;

  public WhatsNewDialog(String displayVersion, int buildToCheck, String link) {
    this.buildToCheck = buildToCheck;
    this.link = link;
    prop = ServiceUtil.get(IPropertyService.class);

    setResizable(true);
    initModality(Modality.NONE);
    setTitle(String.format(Res.get("whatsnew.dialog.title"), displayVersion));

    // createButtonBar is called while the pane is built, so chkDontShow is set here and must exist
    // before the close handler or showIfNeeded use it.
    setDialogPane(new DialogPane() {
      @Override
      public String getUserAgentStylesheet() {
        return "style.css";
      }

      @Override
      protected Node createButtonBar() {
        BorderPane bar = new BorderPane();
        bar.setPadding(new Insets(10));
        chkDontShow = new CheckBox(Res.get("whatsnew.dialog.dont"));
        chkDontShow.getStyleClass().add("label");
        VBox vBox = new VBox(chkDontShow);
        vBox.setAlignment(Pos.CENTER_LEFT);
        bar.setLeft(vBox);
        // Only a CLOSE button is added; the dialog's button types are not used for this bar.
        bar.setRight(createButton(ButtonType.CLOSE));

        return bar;
      }
    });

    // Properties are saved on every close; the build is recorded only when the checkbox is ticked.
    setOnCloseRequest(e -> {
      if (chkDontShow.isSelected()) {
        prop.put("last.whatsnew", String.valueOf(buildToCheck));
      }
      prop.save();
    });

    WebView view = new WebView();
    // The page loads at construction, even if showIfNeeded then decides not to show the dialog.
    view.getEngine().load(link);
    getDialogPane().setContent(view);

  }

  public void showIfNeeded(boolean force) {
    // A missing property gives 0, so any positive build is shown the first time.
    int lastCheck = prop.getOrDefault("last.whatsnew", 0);
    // show when a) properties not set i.e. first time b) when build is greater than that in the properties and c)
    // when forced to by the 'force' parameter.
    if (buildToCheck > lastCheck || force) {
      log.info("Showing whatsnew on " + link);
      // A forced showing ticks the checkbox, so closing it records this build unless the user
      // clears the box.
      if (force)
        chkDontShow.setSelected(true);
      this.show();
    }

  }
}
