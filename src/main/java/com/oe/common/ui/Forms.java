package com.oe.common.ui;

import com.oe.common.Const;
import com.oe.common.util.TextUtil;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper methods to build the forms.
 * 
 */
public class Forms {

	private static final Logger log = LoggerFactory.getLogger(Forms.class);

	/**
	 * installs a per region border (for tests)
	 * 
	 * @param n
	 *            the region
	 * @param colorName
	 *            the color
	 */
	public static void debug(Region n, String colorName) {
		// Only for layout debugging: draws a border, logs size constraints on mouse enter and
		// shows grid lines on a GridPane.
		n.setStyle("-fx-border-width: 2; -fx-border-color: " + colorName);
		n.setOnMouseEntered(event -> {
			log.info(n.getClass().getSimpleName() + "\n" +
				"min: " + n.getMinWidth() + " " + n.getMinHeight() + "\n" +
				"pref: " + n.getPrefWidth() + " " + n.getPrefHeight() + "\n" +
				"max: " + n.getMaxWidth() + " " + n.getMaxHeight() + "\n"
				);
		});
		
		if (n instanceof GridPane) {
			((GridPane) n).setGridLinesVisible(true);
		}
	}

	/**
	 * creates a button with the standard button style (form style)
	 * @return the button
	 */
	public static Button createButton() {
		Button btn = new Button();
		btn.getStyleClass().add("button-form");
		// A negative infinite minimum width makes the minimum follow the preferred size, so the
		// button text is not truncated when space is short.
		btn.setMinWidth(Double.NEGATIVE_INFINITY);
		return btn;
	}

	/**
	 * creates a button with the standard button style (form style) and the given text
	 * 
	 * @param text the text
	 * @return the button
	 */
	public static Button createButton(String text) {
		Button btn = createButton();
		btn.setText(text);
		return btn;
	}

	/**
	 * Creates an BorderPane with the standard style (form style)
	 * 
	 * @return the border pane
	 */
	public static BorderPane createBorderPane() {
		BorderPane pane = new BorderPane();
		pane.getStyleClass().add("border-pane-form");
		return pane;
	}
	
	/**
	 * Creates an HBox with the standard style (form style)
	 * 
	 * @return the hbox
	 */
	public static HBox createHBox() {
		HBox hbox = new HBox();
		hbox.getStyleClass().add("hbox-form");
		hbox.setSpacing(10);
		return hbox;
	}

	public static HBox createControlsBox() {
		HBox hbox = new HBox();
		hbox.getStyleClass().add("hbox-controls");
		hbox.setSpacing(10);
		return hbox;
	}

	/**
	 * creates a VBox with the standard style (form style)
	 * 
	 * @return the vbox
	 */
	public static VBox createVBox() {
		VBox vbox = new VBox();
		vbox.getStyleClass().add("vbox-form");

		vbox.setSpacing(10);
		return vbox;
	}

	/**
	 * creates a GridPane with the standard style (form style)
	 * 
	 * @return the gridpane
	 */
	public static GridPane createGrid() {
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		return grid;
	}

	/**
	 * Creates a Label (form style)
	 * 
	 * @return the label
	 */
	public static Label createLabel() {
		Label label = new Label();
		label.getStyleClass().add("label-form");
		// Same minimum width rule as createButton, so the label keeps its preferred width.
		label.setMinWidth(Double.NEGATIVE_INFINITY);
		return label;
	}

	/**
	 * Creates a Label (form style)
	 * 
	 * @param text  the label text
	 * @return the label
	 */
	public static Label createLabel(String text) {
		Label label = createLabel();
		label.setText(text);
		return label;
	}

	/**
	 * Creates a Label (form style) with some tooltip text
	 * 
	 * @param text  the label text
	 * @param helpText the help text
	 * @return the label
	 */
	public static Label createLabel(String text, String helpText) {
		Label label = createLabel(text);
		ImageView helpIcon = createHelpIcon(helpText);
		label.setGraphic(helpIcon);
		return label;
	}
	
	/**
	 * Creates a standard Glyphicon label.
	 * 
	 * @param text the text
	 * @param onClick the click handler
	 * @return the label
	 */
	public static Label createClickableGlyphiconLabel(String text, EventHandler<? super MouseEvent> onClick) {
		Label lbl = new Label(text);
		lbl.getStyleClass().add("label-glyphicon");
		lbl.setOnMouseClicked(onClick);
		lbl.setCursor(Cursor.HAND);
		return lbl;
	}
	
	/**
	 * Creates a label with icon and some text and some reaction on click
	 * 
	 * @param text
	 * @param imageURL
	 * @param onClick
	 * @return the label
	 */
	public static Label createClickableLabel(String text, String imageURL, EventHandler<? super MouseEvent> onClick) {
		Label lbl = new Label(text, new ImageView(new Image(imageURL)));
		lbl.setOnMouseClicked(onClick);
		lbl.setCursor(Cursor.HAND);
		return lbl;
	}

	public static Label createClickableLabel(String text, String imageURL, double width, double height,
			EventHandler<? super MouseEvent> onClick) {
		// The image is scaled to width and height without keeping its ratio, with smooth
		// filtering.
		Label lbl = new Label(text, new ImageView(new Image(imageURL, width, height, false, true)));
		lbl.setOnMouseClicked(onClick);
		lbl.setCursor(Cursor.HAND);
		return lbl;
	}
	
	/**
	 * Creates a tooltip (form style)
	 * 
	 * @param text  the tooltip text
	 * @return the tooltip
	 */
	public static Tooltip createTooltip(String text) {
		// Tooltip text is wrapped through TextUtil.helpFormat with a width argument of 40.
		return new Tooltip(TextUtil.helpFormat(text, Const.TOOLTIP_NARROW_WIDTH));
	}
	
	/**
	 * Creates an help icon
	 * 
	 * @param helpText  the tooltip text
	 * @return the imageview presenting the icon
	 */
	public static ImageView createHelpIcon(String helpText) {
		ImageView helpIcon = new ImageView("image/iconHelp.png");
		helpIcon.getStyleClass().add("image-help");
		Tooltip tooltip = createTooltip(helpText);
		Tooltip.install(helpIcon, tooltip);
		return helpIcon;
	}

	
	/**
	 * Creates a TextField (form style)
	 * 
	 * @return the TextField
	 */
	public static TextField createTextField() {
		return new TextField();
	}

	/**
	 * Creates a TextField (form style) with prompt
	 * 
	 * @param prompt the prompt text
	 * @return the TextField
	 */
	public static TextField createTextField(String prompt) {
		TextField tf = createTextField();
		tf.setPromptText(prompt);
		return tf;
	}
	
	/**
	 * Creates a subtitle Label (form style)
	 * 
	 * @param txt the text
	 * @return the label
	 */
	public static Label createSubtitle(String txt) {
		Label label = new Label(txt);
		label.getStyleClass().add("subtitle-form");
		return label;
	}

	/**
	 * Creates a title Label (form style)
	 * 
	 * @param txt the text
	 * @return the label
	 */
	public static Label createTitle(String txt) {
		Label label = new Label(txt);
		label.getStyleClass().add("title-form");
		return label;
	}

	/**
	 * Installs an event filter to filter inputs based on acceptable filename characters.
	 * 
	 * @param textField the text field
	 */
	public static void installFilenameFilter(TextField textField) {
		textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_FILENAME_LENGTH, 
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"));
	}

	/**
	 * Installs an event filter to filter inputs based on acceptable project name characters.
	 * 
	 * @param textField the text field
	 */
	public static void installProjectNameFilter(TextField textField) {
		textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_PROJNAME_LENGTH, 
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"));
	}
	
	/**
	 * Installs an event filter to filter inputs based on acceptable trajectory name characters.
	 * 
	 * @param textField the text field
	 */
	public static void installTrajectoryNameFilter(TextField textField) {
		textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_TRAJNAME_LENGTH, 
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- #"));
	}

	/**
	 * Installs an event filter to filter inputs based on acceptable group name characters.
	 * @param textField the text field
	 */
	public static void installGroupNameFilter(TextField textField) {
		// Group names share the trajectory character set but are capped at 64 characters instead
		// of 200.
		textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_GROUPNAME_LENGTH, 
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- #"));
	}
	
	/**
	 * Installs an event filter that only accepts digits, up to the given length.
	 * @param textField the text field
	 * @param maxLength the maximum number of characters
	 */
	public static void installPositiveIntegerFilter(TextField textField, int maxLength) {
		textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, maxLength, 
			"0123456789"));
	}
	
	/**
	 * Installs an event filter to filter inputs based on acceptable license key characters for one segment.
	 * @param textField the text field
	 */
	public static void installLicenseKeySegmentFilter(TextField textField) {
		// License key segments are limited to 4 characters; the letters o and O and the digit 0
		// are not in the allowed set.
		textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, 4, 
			"abcdefghijklmnpqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&"));
	}
	
	/**
	 * Filters typed characters by an allowed set and a maximum length; pasted or programmatically
	 * set text is not checked here.
	 */
	private static class NameFilter implements EventHandler<KeyEvent> {

		TextField textField;
		int maxLength;
		String allowed;

		NameFilter(TextField textField, int maxLength, String allowed) {
			this.textField = textField;
			this.maxLength = maxLength;
			this.allowed = allowed;
		}

		@Override
		public void handle(KeyEvent event) {
			// A character outside the allowed set is dropped; an empty character string counts as
			// contained and passes.
			if (!allowed.contains(event.getCharacter())) {
				event.consume();
			} else if ((textField.getLength() >= maxLength) && textField.getSelectedText().isEmpty()) {
				event.consume();
			}
		}

	}

	/**
	 * Key filter for time entry in a text field; install it as a KEY_TYPED event filter.
	 */
	public static class TimeFilter implements EventHandler<KeyEvent> {

		TextField textField;

		public TimeFilter(TextField textField) {
			this.textField = textField;
		}

		@Override
		public void handle(KeyEvent event) {
			// Accepts a run of digits or a run of colons per key event, so letters and other signs
			// are dropped.
			if (!event.getCharacter().matches("[0-9]*|:*")) {
				event.consume();
			} else if (textField.getLength() >= "XX:XX".length()) {
				try {
					// The text checked is the one before this key is applied, so the new character
					// itself is not validated.
					DateTimeFormatter.ISO_LOCAL_TIME.parse(textField.getText());
				} catch (DateTimeParseException ex) {
					event.consume();
				}
			}
		}

	}

	/**
	 * creates a label presenting a hint
	 * 
	 * @param text text content of the label
	 * @return the label
	 */
	public static Label createHint(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("forms-hint");
		label.setWrapText(true);
		return label;
	}
	
	/**
	 * creates a labeled horizontal separator, i.e. a label between two horizontal lines.
	 * 
	 * @param text the label text
	 * @return an hbox containing the label between two separators.
	 */
	public static HBox createSeparator(String text) {
		HBox labeledSeparator = new HBox();
		// Minimum follows preferred size while the maximum is unbounded, so the separator row can
		// stretch to its parent's width.
		labeledSeparator.setMinWidth(Double.NEGATIVE_INFINITY);
		labeledSeparator.setMaxWidth(Double.MAX_VALUE);
		
		Label label = new Label(text);
		Separator leftSeparator = new Separator();
		// Both separators may grow without limit so they share the space left and right of the
		// label.
		leftSeparator.setMaxWidth(Double.MAX_VALUE);
		Separator rightSeparator = new Separator();
		rightSeparator.setMaxWidth(Double.MAX_VALUE);
		labeledSeparator.getChildren().add(leftSeparator);
		labeledSeparator.getChildren().add(label);
		labeledSeparator.getChildren().add(rightSeparator);
		
		labeledSeparator.setAlignment(Pos.CENTER);
		
		return labeledSeparator;
	}
}
