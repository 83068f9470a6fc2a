/*
 * Shows one Selectable in a ListView on a real stage, with check box cells bound to
 * selectedProperty. It checks that the cell's text is the wrapped value and that firing the check
 * box selects the item. The FX work runs inside runFx, and the selection is read once that
 * returns.
 */
package com.oe.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;

import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.stage.Stage;

import org.junit.Test;

public class SelectableTest {

	@Test
	public void checkBoxListShowsTheValueAndSelectsIt() throws Exception {
		FxTestSupport.startFx();
		Selectable<String> report = new Selectable<>("Incident report");
		FxTestSupport.runFx(() -> {
			ListView<Selectable<String>> list = new ListView<>(FXCollections.observableArrayList(report));
			list.setCellFactory(CheckBoxListCell.forListView(Selectable::selectedProperty));
			Stage stage = new Stage();
			stage.setScene(new Scene(list, 200, 100));
			stage.show();
			// Laying out the list creates its cells, which the two lookups below depend on.
			list.layout();
			assertEquals("Incident report", ((ListCell<?>) list.lookup(".list-cell")).getText());
			((CheckBox) list.lookup(".check-box")).fire();
			stage.hide();
		});
		assertTrue(report.isSelected());
	}
}
