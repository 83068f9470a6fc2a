package com.oe.common;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Starts the JavaFX toolkit once for the test JVM and runs code on its thread; finds the modal
 * dialogs that the code under test shows and answers them as a user would.
 */
public final class FxTestSupport {
	/**
	 * Guarded by startFx's lock; Platform.startup may run only once per JVM.
	 */
	private static boolean started;

	private FxTestSupport() {
	}

	public static synchronized void startFx() throws InterruptedException {
		if (started) {
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		Platform.startup(latch::countDown);
		// Implicit exit is off so closing the last window, such as a dialog, does not end the
		// toolkit for later tests.
		Platform.setImplicitExit(false);
		// If startup takes longer than 10 seconds, the wait ends and the toolkit still counts as
		// started.
		latch.await(10, TimeUnit.SECONDS);
		started = true;
	}

	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> future = new FutureTask<>(call);
		Platform.runLater(future);
		// Waits at most 30 seconds. A failure in call arrives wrapped in ExecutionException.
		return future.get(30, TimeUnit.SECONDS);
	}

	public static void runFx(Runnable run) throws Exception {
		onFx(() -> {
			run.run();
			return null;
		});
	}

	/**
	 * Runs on the FX thread without waiting, for calls that open a modal dialog and wait for it.
	 */
	public static void startOnFx(Runnable run) {
		// runFx would block here, because showAndWait does not return until the dialog is
		// answered.
		Platform.runLater(run);
	}

	public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms on the calling thread.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * The pane of the newest dialog showing, waiting for one up to millis.
	 */
	public static DialogPane awaitDialog(long millis) throws Exception {
		return awaitDialog(millis, null);
	}

	/**
	 * The pane of the newest dialog showing that has a button of the given type (any, for null),
	 * waiting for one up to millis.
	 */
	public static DialogPane awaitDialog(long millis, ButtonType type) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// The window list is read on the FX thread.
			Optional<DialogPane> pane = onFx(() -> showingDialog(type));
			if (pane.isPresent()) {
				return pane.get();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}

	private static Optional<DialogPane> showingDialog(ButtonType type) {
		DialogPane found = null;
		// Later windows in the list win, so the last matching one is answered.
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
				DialogPane pane = (DialogPane) window.getScene().getRoot();
				if (type == null || pane.lookupButton(type) != null) {
					found = pane;
				}
			}
		}
		return Optional.ofNullable(found);
	}

	/**
	 * Waits for a dialog, presses its button of the given type and answers the dialog's text
	 * (header and content).
	 */
	public static String answerDialog(ButtonType type) throws Exception {
		DialogPane pane = awaitDialog(10_000, type);
		return onFx(() -> {
			// A null header reads as "null". The button is assumed to be a Button, and firing it
			// runs its action as a click would.
			String text = pane.getHeaderText() + "\n" + pane.getContentText();
			((Button) pane.lookupButton(type)).fire();
			return text;
		});
	}
}
