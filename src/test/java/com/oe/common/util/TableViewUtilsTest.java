/*
 * Checks that TableViewUtils.setColumnButtonWidth sizes the column menu button of a shown table.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;

import com.oe.common.FxTestSupport;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.Test;

public class TableViewUtilsTest {

	@Test
	public void columnMenuButtonGetsTheGivenWidth() throws Exception {
		// Starts the FX platform, which this test needs before it builds a Stage.
		FxTestSupport.startFx();
		Node button = FxTestSupport.onFx(() -> {
			TableView<String> table = new TableView<>();
			table.getColumns().add(new TableColumn<>("Name"));
			// The menu button only exists when it is made visible.
			table.setTableMenuButtonVisible(true);
			TableViewUtils.setColumnButtonWidth(table, 40);
			Stage stage = new Stage();
			stage.setScene(new Scene(table, 300, 200));
			stage.show();
			// Showing the stage and running layout builds the skin, so the lookup can find the
			// button.
			table.layout();
			Node found = table.lookup(".show-hide-columns-button");
			stage.hide();
			return found;
		});
		// The width is compared within half a pixel.
		assertEquals(40, button.getLayoutBounds().getWidth(), 0.5);
	}
}
