/*
 * Shows a modal error window with a bold header, a wrapped message and a comment box, and sends
 * the throwable and comment as an error report when the user presses either button. sendError
 * disables the controls, runs the report in a CommonTask started through TaskUtil, and then either
 * stops the application or closes the window, depending on the button pressed. The window's own
 * close request is consumed, so the buttons are the only way out. show() posts the display to the
 * JavaFX thread and blocks there until the window closes.
 */
package com.oe.common.framework;

import com.oe.common.bundles.Res;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.TaskUtil;

import io.honeybadger.reporter.NoticeReportResult;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncaughtExceptionDialog extends VBox {

    private static final Logger log = LoggerFactory.getLogger(UncaughtExceptionDialog.class);

    /**
     * Used from the background task in sendError to send the report together with the user's
     * comment.
     */
    private final UncaughtExceptionReporter honeyBadgerReporter;
    private final Throwable throwable;
    private final Stage stage;
    /**
     * The task reads its text and sends it as the user comment, and sendError uses it to decide
     * whether the thanks label appears.
     */
    private final TextArea txtComment = new TextArea();
    private final ProgressIndicator indicator = new ProgressIndicator();
    private final Button sendAndClose;
    private final Button sendAndContinue;
    private final VBox content;
    private final Label thanks;

    public UncaughtExceptionDialog(String title,
                                   String header,
                                   String msg,
                                   UncaughtExceptionReporter honeyBadgerReporter,
                                   Throwable throwable) {
        super(10);
        setPadding(new Insets(10));

        this.honeyBadgerReporter = honeyBadgerReporter;
        this.throwable = throwable;

        Scene scene = new Scene(this);
        scene.getStylesheets().add("style.css");

        stage = new Stage(StageStyle.DECORATED);
        // Application modal blocks input to the application's other windows until this one closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.setMinWidth(650);
        stage.setMinHeight(450);
        stage.setScene(scene);
        stage.setTitle(title);
        // Consuming the event stops the title-bar close button from closing the window, so it only
        // goes away through the done handler in sendError.
        stage.setOnCloseRequest(e -> {
            e.consume();
        });

        sendAndClose = new Button(Res.get("app.unexpected.error.button.send_close"));
        // As the default button, it is fired by pressing Enter.
        sendAndClose.setDefaultButton(true);

        sendAndContinue = new Button(Res.get("app.unexpected.error.button.send_continue"));

        thanks = new Label(Res.get("app.unexpected.error.thanks"));

        HBox buttons = new HBox(10);
        buttons.getChildren().addAll(thanks, indicator, sendAndClose, sendAndContinue);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        // Hidden nodes still take their place in the HBox layout, so showing them later does not
        // shift the buttons.
        thanks.setVisible(false);
        indicator.setVisible(false);

        sendAndClose.setOnAction(e -> sendError(true));
        sendAndContinue.setOnAction(e -> sendError(false));

        txtComment.setWrapText(true);

        content = new VBox(10);

        Label lblMsg = new Label(msg);
        lblMsg.setWrapText(true);

        Label lblHeader = new Label(header);
        lblHeader.setStyle("-fx-font-weight: bold");

        content.getChildren().addAll(lblHeader, lblMsg, txtComment);
        // content is a VBox, so this constraint lets the comment area take that box's spare
        // height.
        setVgrow(txtComment, Priority.ALWAYS);

        getChildren().add(content);
        getChildren().add(buttons);

        // content takes this dialog's spare height, and the comment area inside it grows with it.
        setVgrow(content, Priority.ALWAYS);
    }

    /**
     * Passing true stops the application after the report; passing false only closes this window.
     */
    private void sendError(boolean shutdown) {

        // A comment of only whitespace counts as empty, so no thanks are shown for it.
        if (!txtComment.getText().trim().isEmpty())
            thanks.setVisible(true);

        indicator.setVisible(true);

        // Disabling both buttons and the content stops a second report or further edits while the
        // task runs.
        sendAndClose.setDisable(true);
        sendAndContinue.setDisable(true);
        content.setDisable(true);

        CommonTask task = new CommonTask(throwable.getClass().getSimpleName(), "send_report") {

            @Override
            protected Object call() throws Exception {

                // reportError returns null when the class is excluded or sending fails, and
                // String.valueOf then logs the text "null".
                NoticeReportResult result = honeyBadgerReporter.reportError(throwable, txtComment.getText());
                log.error("Sent error notification to Honeybadger with user comment: " + txtComment.getText() + "\nSending result: " + String.valueOf(result));
                return null;
            }
        };

        // Success and failure alike close the window or stop the app, so a report that cannot be
        // sent does not leave the dialog open with its controls disabled.
        Runnable done = () -> {
            if (shutdown) {
                TaskUtil.stopApp();
            } else {
                stage.close();
            }
        };
        task.setOnSucceeded(e -> done.run());

        task.setOnFailed(e -> {
            // The task's exception is logged before the same done step runs.
            log.error("Couldn't sent error notification to Honeybadger: ", task.getException());
            done.run();
        });

        TaskUtil.start(task);
    }

    public void show() {
        // runLater lets show be called from any thread, and showAndWait then blocks inside that
        // posted runnable until the stage closes.
        Platform.runLater(() -> {
            stage.centerOnScreen();
            stage.showAndWait();
        });
    }


}
