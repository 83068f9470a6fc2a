/*
 * Persists a JavaFX table's column order, visibility and width under a property key, and restores
 * them when the table is wrapped again. Each column is mirrored by a TableColumnConfig whose
 * properties are bound to it. A change in visibility, width or the column list writes every config
 * as a JSON array and saves the property service. The instance is kept reachable only by the
 * listeners it registers.
 */
package com.oe.common.util;

import com.oe.common.services.IPropertyService;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableConfigurationSaver {

    private final IPropertyService properties = ServiceUtil.get(IPropertyService.class);

    private TableView tableView;
    private String propertiesKey;

    private ObservableList<TableColumnConfig> configs = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * The new instance is not returned; it lives on through the listeners it attaches to the table
     * and its columns.
     */
    public static void wrap(TableView tableView, String propertiesKey) {
        new TableConfigurationSaver(tableView, propertiesKey);
    }

    private TableConfigurationSaver(TableView tableView, String propertiesKey) {
        this.tableView = tableView;
        this.propertiesKey = propertiesKey;

        String savedJson = properties.get(propertiesKey);
        if (savedJson == null) {
            loadConfiguration(tableView);
        } else {
            loadConfiguration(savedJson);
            restoreTable();
        }

        // This is registered after restoreTable, so the reordering done there does not trigger a
        // rebuild and save. Later moves, additions or removals rebuild the configs from the table
        // and save them.
        tableView.getColumns().addListener((ListChangeListener<TableColumn>) c -> {
            loadConfiguration(tableView);
            saveConfiguration();
        });
    }

    private void saveConfiguration() {
        JSONArray array = new JSONArray();
        configs.forEach(config -> array.put(config.getConfigJson()));
        properties.put(propertiesKey, array.toString());
        properties.save();
    }

    private void restoreTable() {
        // match current configs with columns
        ObservableList<TableColumnConfig> list = FXCollections.observableArrayList(configs);
        list.forEach(config -> {
            // Columns are matched to saved entries by header text, and the first column with equal
            // text wins.
            Optional<TableColumn> matchingColumn = tableView.getColumns().stream().filter(c -> ((TableColumn) c).getText().equals(config.getName())).findFirst();
            if (matchingColumn.isPresent()) {
                config.setupColumn(matchingColumn.get());
            } else {
                configs.remove(config);
            }
        });

        // Matched columns are removed and re-added in saved order, so columns without a saved
        // entry end up before them.
        configs.forEach(c -> tableView.getColumns().remove(c.getColumn()));
        configs.forEach(c -> tableView.getColumns().add(c.getColumn()));
    }

    private void loadConfiguration(String json) {
        JSONArray array = new JSONArray(json);
        // This appends without clearing configs; it is called only at construction, on the empty
        // list.
        array.forEach(o -> {
            configs.add(new TableColumnConfig((JSONObject) o));
        });
    }

    private void loadConfiguration(TableView tableView) {
        configs.clear();
        tableView.getColumns().forEach(col -> configs.add(new TableColumnConfig((TableColumn) col)));
    }

    private class TableColumnConfig {
        private final String name;
        private BooleanProperty visible = new SimpleBooleanProperty();
        private DoubleProperty width = new SimpleDoubleProperty();
        private TableColumn column;

        /**
         * Reads keys "n", "v" and "w". Width is read as an int, so a saved 120.5 comes back as
         * 120.
         */
        TableColumnConfig(JSONObject obj) {
            name = obj.getString("n");
            visible.set(obj.getBoolean("v"));
            width.set(obj.getInt("w"));
        }

        TableColumnConfig(TableColumn col) {
            name = col.getText();
            bindToColumn(col, true);
        }

        void setupColumn(TableColumn col) {
            // Saved values are pushed to the column before binding, because binding makes this
            // config follow the column and would replace them.
            col.setVisible(getVisible());
            col.setPrefWidth(getWidth());
            bindToColumn(col, true);
        }

        private void bindToColumn(TableColumn col, boolean autoSave) {
            // The bindings are one-way: the config follows the column, never the reverse.
            visible.bind(col.visibleProperty());
            width.bind(col.widthProperty());
            column = col;
            if (autoSave) {
                visibleProperty().addListener((observable, oldValue, newValue) -> saveConfiguration());
                widthProperty().addListener((observable, oldValue, newValue) -> saveConfiguration());
            }
        }

        boolean getVisible() {
            return visible.get();
        }

        BooleanProperty visibleProperty() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible.set(visible);
        }

        double getWidth() {
            return width.get();
        }

        DoubleProperty widthProperty() {
            return width;
        }

        public void setWidth(double width) {
            this.width.set(width);
        }

        public String getName() {
            return name;
        }

        TableColumn getColumn() {
            return column;
        }


        JSONObject getConfigJson() {
            JSONObject obj = new JSONObject();
            obj.put("n", name);
            obj.put("v", visible.get());
            obj.put("w", width.get());
            return obj;
        }
    }
}
