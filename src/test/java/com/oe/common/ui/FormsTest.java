/*
 * Builds forms from Forms factory methods on shown stages and checks their layout and the key
 * filters on their text fields. show places a root in a styled scene of a given width and lays it
 * out. typed adds a new field to a box, installs a filter, and feeds it KEY_TYPED events one
 * character at a time through type, returning the resulting text. The results show which
 * characters each filter lets through and where it stops taking more.
 */
package com.oe.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;

import java.util.function.Consumer;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {

	@BeforeClass
	public static void startFx() throws Exception {
		FxTestSupport.startFx();
	}

	@Test
	public void formKeepsLabelAndButtonWholeAndShowsTheHelpIcon() throws Exception {
		FxTestSupport.runFx(() -> {
			Label name = Forms.createLabel("Document name", "Letters, digits and _ only");
			Button save = Forms.createButton("Save document");
			HBox row = Forms.createHBox();
			row.getChildren().addAll(name, Forms.createTextField("name"), save);
			VBox form = Forms.createVBox();
			form.getChildren().addAll(Forms.createTitle("New document"), row, Forms.createSeparator("Options"));
			// narrower than the row wants: the text field gives way, not the label or button
			Stage stage = show(form, 150);
			// The label made with a second text gets an ImageView graphic, whose image must load
			// without error and have a width.
			Image icon = ((ImageView) name.getGraphic()).getImage();
			assertFalse(icon.isError());
			assertTrue(icon.getWidth() > 0);
			// The minus one allows for rounding in the laid-out width.
			assertTrue(name.getWidth() >= name.prefWidth(-1) - 1);
			assertTrue(save.getWidth() >= save.prefWidth(-1) - 1);
			stage.hide();
		});
	}

	@Test
	public void nameFiltersDropOtherCharactersAndStopAtTheMaximumLength() throws Exception {
		FxTestSupport.runFx(() -> {
			VBox box = new VBox();
			Stage stage = show(box, 300);
			// Space, hyphen and dots are dropped from the filename, which leaves letters, digits
			// and the underscore.
			assertEquals("Q3reportv1x_2", typed(box, Forms::installFilenameFilter, "Q3 report-v1.x_2"));
			// Project names drop the space and the exclamation mark.
			assertEquals("Myproject", typed(box, Forms::installProjectNameFilter, "My project!"));
			// Trajectory names keep spaces, hyphens and # but drop the trailing dot.
			assertEquals("Route A-2 #1", typed(box, Forms::installTrajectoryNameFilter, "Route A-2 #1."));
			// Of the 70 characters typed, the group name keeps 64.
			assertEquals(64, typed(box, Forms::installGroupNameFilter, "g".repeat(70)).length());
			// With a limit of 3, the letter and hyphen are dropped, and the 4 arrives after 1, 2
			// and 3 have filled the field.
			assertEquals("123", typed(box, tf -> Forms.installPositiveIntegerFilter(tf, 3), "1a2-34"));
			// no o, O or 0 in licence keys, four characters a segment
			assertEquals("ab1#", typed(box, Forms::installLicenseKeySegmentFilter, "ab0oO1#&"));
			// a full field still takes a key that replaces the selection
			TextField full = (TextField) box.getChildren().get(5);
			full.selectAll();
			type(full, "c");
			assertEquals("c", full.getText());
			stage.hide();
		});
	}

	@Test
	public void timeFilterTakesDigitsAndColonsAndStopsAfterAWrongTime() throws Exception {
		FxTestSupport.runFx(() -> {
			VBox box = new VBox();
			Stage stage = show(box, 300);
			Consumer<TextField> timeFilter = tf -> tf.addEventFilter(KeyEvent.KEY_TYPED, new Forms.TimeFilter(tf));
			// The letter and the space are dropped, which gives 12:30.
			assertEquals("12:30", typed(box, timeFilter, "1a2:3 0"));
			// 99:99 goes in as typed, and the extra 1 after it is refused.
			assertEquals("99:99", typed(box, timeFilter, "99:991"));
			stage.hide();
		});
	}

	private static Stage show(Parent root, double width) {
		Stage stage = new Stage();
		Scene scene = new Scene(root, width, 200);
		scene.getStylesheets().add("style.css");
		stage.setScene(scene);
		stage.show();
		// Laying out at once sets the widths that the assertions read.
		root.layout();
		return stage;
	}

	/** Adds a text field with the filter to box and types text into it key by key. */
	private static String typed(VBox box, Consumer<TextField> filter, String text) {
		TextField field = Forms.createTextField();
		box.getChildren().add(field);
		// The new field gets its styles before any key is sent to it.
		box.applyCss();
		filter.accept(field);
		type(field, text);
		return field.getText();
	}

	private static void type(TextField field, String text) {
		for (char c : text.toCharArray()) {
			// Each character is fired as its own KEY_TYPED event with that character as text, no
			// key code and no modifiers.
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED,
				false, false, false, false));
		}
	}
}
