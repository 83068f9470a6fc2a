/*
 * Checks three UiUtil helpers: key handling added to a TextArea, key handling added to a
 * ScrollPane, and removal of a menu item by its user data. The two key tests build and show a
 * small stage inside FxTestSupport.runFx. They fire synthetic KEY_PRESSED events straight at the
 * control, read the focus or scroll state, then hide the stage. The menu test runs off the FX
 * thread.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

public class UiUtilTest {

	@BeforeClass
	public static void startFx() throws Exception {
		FxTestSupport.startFx();
	}

	@Test
	public void tabInATextAreaMovesTheFocusAndCtrlTabTypesATab() throws Exception {
		FxTestSupport.runFx(() -> {
			TextField before = new TextField();
			TextArea area = new TextArea("a");
			TextField after = new TextField();
			Stage stage = show(new VBox(before, area, after));
			UiUtil.installTabNextBehavior(area);

			area.requestFocus();
			// Plain Tab must move focus to the next field and Shift+Tab to the previous one, while
			// Ctrl+Tab must type a tab. Focus is requested again before each press because the
			// press before it moved focus away.
			press(area, KeyCode.TAB, false, false);
			assertSame(after, stage.getScene().getFocusOwner());
			area.requestFocus();
			press(area, KeyCode.TAB, true, false);
			assertSame(before, stage.getScene().getFocusOwner());
			area.requestFocus();
			// Moves the caret after the existing "a", so the typed tab is appended and the text
			// becomes "a\t".
			area.end();
			press(area, KeyCode.TAB, false, true);
			assertEquals("a\t", area.getText());
			stage.hide();
		});
	}

	@Test
	public void pageDownAndUpScrollThePane() throws Exception {
		FxTestSupport.runFx(() -> {
			Pane child = new Pane();
			child.setPrefSize(100, 1000);
			ScrollPane scroll = new ScrollPane(child);
			scroll.setPrefSize(120, 200);
			Stage stage = show(new VBox(scroll));
			// The child is 1000 high in a 200-high viewport, so there is room to scroll both ways.
			// Two PAGE_DOWN presses must pass 0.3 of the range, and one PAGE_UP must move back
			// without reaching the top.
			UiUtil.installPageUpDownBehavior(scroll, scroll, child);

			press(scroll, KeyCode.PAGE_DOWN, false, false);
			press(scroll, KeyCode.PAGE_DOWN, false, false);
			double down = scroll.getVvalue();
			assertTrue(down > 0.3);
			press(scroll, KeyCode.PAGE_UP, false, false);
			assertTrue(scroll.getVvalue() < down && scroll.getVvalue() > 0);
			stage.hide();
		});
	}

	@Test
	public void removesTheLastMenuItemWithTheUserData() {
		MenuItem first = new MenuItem("first");
		first.setUserData("recent");
		MenuItem plain = new MenuItem("plain");
		MenuItem last = new MenuItem("last");
		last.setUserData("recent");
		List<MenuItem> items = new ArrayList<>(Arrays.asList(first, plain, last));
		// Both first and last carry "recent", yet only last goes. The helper removes the last
		// match, not every match, and keeps the rest in order.
		UiUtil.removeMenuItemByUserData(items, "recent");
		assertEquals(Arrays.asList(first, plain), items);
	}

	private static Stage show(Parent root) {
		Stage stage = new Stage();
		stage.setScene(new Scene(root));
		stage.show();
		return stage;
	}

	private static void press(Node target, KeyCode code, boolean shift, boolean control) {
		// The event goes through the target's own dispatch chain, not the scene's focus owner.
		// Character and text are empty, and the four booleans are shift, control, alt and meta;
		// alt and meta are always false here.
		Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false));
	}
}
