/*
 * Shows error, information, confirmation and exception alerts. Every public method ends in show or
 * exception, and both go through onFxThread. On the FX thread onFxThread calls the code directly;
 * on any other thread it queues the code with runLater and blocks until the dialog is closed. A
 * failure there is logged and gives null, which confirm turns into false.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal message boxes. Each waits for the user; called off the FX thread, it is shown on the FX
 * thread and the caller waits for the answer.
 */
public class Message {
	private static final Logger log = LoggerFactory.getLogger(Message.class);

	/**
	 * text is either a key of the text bundle or a plain message.
	 */
	public static void error(String text) {
		// Looks the text up as a bundle key first; the three-argument overloads below show their
		// text as given.
		error(Res.get("message.title.error"), text(text));
	}

	public static void error(String title, String text) {
		error(title, null, text);
	}

	public static void error(String title, String header, String text) {
		show(AlertType.ERROR, title, header, text);
	}

	/**
	 * Shows text and why the task failed.
	 */
	public static void error(Task<?> task, String text) {
		Throwable e = task.getException();
		// A task without an exception shows an empty detail; a null message shows as "null".
		error(Res.get("message.title.error"), text, e == null ? "" : String.valueOf(e.getMessage()));
	}

	public static void info(String text) {
		info(Res.get("message.type.info"), text);
	}

	public static void info(String title, String text) {
		info(title, null, text);
	}

	public static void info(String title, String header, String text) {
		show(AlertType.INFORMATION, title, header, text);
	}

	public static boolean confirm(String text) {
		return confirm(Res.get("message.title.confirm"), text);
	}

	public static boolean confirm(String title, String text) {
		return confirm(title, null, text);
	}

	/**
	 * Answers true only when the user presses OK.
	 */
	public static boolean confirm(String title, String header, String text) {
		// A dialog closed without a button gives CANCEL, and a failed display gives null, so in
		// both cases confirm answers false.
		return show(AlertType.CONFIRMATION, title, header, text) == ButtonType.OK;
	}

	/**
	 * Shows text with the exception's stack trace in the expandable part.
	 */
	public static void exception(String text, Throwable e) {
		// The error is logged, and the stack trace is printed on the calling thread, before
		// anything waits on the FX thread.
		log.error(text, e);
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		onFxThread(() -> {
			// The exception's toString becomes the header, and the caller's text goes in the
			// content.
			Alert alert = create(AlertType.ERROR, Res.get("message.title.error"), e.toString(), text);
			TextArea area = new TextArea(trace.toString());
			area.setEditable(false);
			alert.getDialogPane().setExpandableContent(area);
			alert.showAndWait();
			return null;
		});
	}

	public static void internalError(String key) {
		error(Res.get("message.title.internal.error"), text(key));
	}

	private static String text(String keyOrText) {
		// A key present in the bundle is replaced by its text; any other string is shown
		// unchanged.
		return Res.getBundle().containsKey(keyOrText) ? Res.get(keyOrText) : keyOrText;
	}

	private static ButtonType show(AlertType type, String title, String header, String text) {
		return onFxThread(() -> {
			Optional<ButtonType> answer = create(type, title, header, text).showAndWait();
			return answer.orElse(ButtonType.CANCEL);
		});
	}

	private static Alert create(AlertType type, String title, String header, String text) {
		Alert alert = new Alert(type, text);
		alert.setTitle(title);
		alert.setHeaderText(header);
		// The stylesheet is added by its bare name, with no leading slash.
		alert.getDialogPane().getStylesheets().add("style.css");
		return alert;
	}

	private static <T> T onFxThread(Callable<T> call) {
		try {
			if (Platform.isFxApplicationThread()) {
				// The call is made directly here, because waiting on a future from the FX thread
				// would block the same thread that has to run it.
				return call.call();
			}
			FutureTask<T> future = new FutureTask<>(call);
			Platform.runLater(future);
			// Blocks the caller until the user closes the dialog and the answer comes back.
			return future.get();
		} catch (Exception e) {
			log.error("Cannot show message", e);
			// The failure is logged and null is returned; the caller gets no exception.
			return null;
		}
	}
}
