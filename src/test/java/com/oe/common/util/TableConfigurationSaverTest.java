/*
 * Checks that TableConfigurationSaver.wrap saves column order, visibility and width under a key,
 * and that a new table wrapped with the same key gets them back. A fresh PropertyService reading
 * the saved file stands in for the next start of the app, so the second table can only get its
 * layout from disk.
 */
package com.oe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;

import java.io.File;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableConfigurationSaverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savesTheColumnsAndRestoresThemInTheNextTable() throws Exception {
		// Settings without a backend port; this test only needs the properties file.
		TestEnvironment.settings(tmp.getRoot(), 0);
		FxTestSupport.runFx(() -> {
			TableView<String> table = table();
			TableConfigurationSaver.wrap(table, "table.documents");
			TableColumn<String, ?> name = table.getColumns().get(0);
			TableColumn<String, ?> size = table.getColumns().get(1);
			// Size is moved before Name, Name is widened to 150 and Size is hidden; each change
			// must reach the saved settings.
			table.getColumns().setAll(size, name);
			name.setPrefWidth(150);
			size.setVisible(false);
		});
		// the next start reads the saved file
		File file = new File(tmp.getRoot(), "client.properties");
		// A new service reads client.properties, so the values restored below come from the file,
		// not from memory.
		ServiceUtil.register(IPropertyService.class, new PropertyService(file.getAbsolutePath()));

		TableView<String> restored = FxTestSupport.onFx(() -> {
			TableView<String> table = table();
			TableConfigurationSaver.wrap(table, "table.documents");
			return table;
		});
		assertEquals("Size", restored.getColumns().get(0).getText());
		assertFalse(restored.getColumns().get(0).isVisible());
		assertEquals("Name", restored.getColumns().get(1).getText());
		// The tolerance allows for rounding in the restored width.
		assertEquals(150, restored.getColumns().get(1).getWidth(), 0.5);
	}

	private static TableView<String> table() {
		TableView<String> table = new TableView<>();
		table.getColumns().add(new TableColumn<>("Name"));
		table.getColumns().add(new TableColumn<>("Size"));
		return table;
	}
}
