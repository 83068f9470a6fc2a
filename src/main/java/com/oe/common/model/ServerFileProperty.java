/*
 * Holds one typed setting exchanged with a server as JSON, identified by a key and tagged as
 * string, boolean or integer. loadFromJson checks that the incoming key and type tag match the
 * ones fixed at construction before it copies the value. toJson writes the same key, property_type
 * and one value field back, so a property round-trips through both methods. The value sits in
 * JavaFX properties so UI controls can bind to it.
 */
package com.oe.common.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONObject;

public class ServerFileProperty {

    private String key;
    private FilePropertyType type;

        /**
         * Maps each type to the tag used in the property_type JSON field.
         */
        public enum FilePropertyType {
        STRING("string"),
        BOOLEAN("boolean"),
        INTEGER("integer");

        private String type;

        FilePropertyType(String property_type) {
            this.type = property_type;
        }

        public String getType() {
            return type;
        }

        /**
         * Finds the constant by its tag; an unknown tag, such as "double", returns null.
         */
        public static FilePropertyType get(String type) {
            for(FilePropertyType filePropertyType: FilePropertyType.values()) {
                if(filePropertyType.getType().equals(type)) {
                    return filePropertyType;
                }
            }
            return null;
        }
    }

    /**
     * All three holders exist for every instance, but the JSON methods read or write only the one
     * matching type.
     */
    private StringProperty stringValue = new SimpleStringProperty();
    private BooleanProperty booleanValue = new SimpleBooleanProperty();
    private IntegerProperty integerValue = new SimpleIntegerProperty();

    public ServerFileProperty(String key, FilePropertyType type) {
        this.key = key;
        this.type = type;
    }

    public void loadFromJson(JSONObject json) {
        // A mismatched key or type tag throws before any value changes, so a wrong object never
        // half-loads.
        if(!getKey().equals(json.getString("key"))) {
            throw new IllegalArgumentException("Incorrect file property '" + json.getString("key") + "', expected '" + getKey() + "'");
        }
        if(!getType().getType().equals(json.getString("property_type"))) {
            throw new IllegalArgumentException("Incorrect property type for property " + getKey() +
                    ". Server type '" + json.getString("property_type") + "', expected: '" + getType().getType() + "'");
        }
        switch (getType()) {
            case STRING:
                // A null or absent string_value, as toJson writes for a value never set, reads as
                // null.
                stringValue.set(!json.isNull("string_value") ? json.getString("string_value") : null);
                break;
            case BOOLEAN:
                // A null or absent boolean_value becomes false, unlike the integer case, which
                // throws.
                booleanValue.set(!json.isNull("boolean_value") && json.getBoolean("boolean_value"));
                break;
            case INTEGER:
                // getInt throws when integer_value is absent or null.
                integerValue.set(json.getInt("integer_value"));
                break;
        }
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        res.put("key", getKey());
        res.put("property_type", getType().getType());
        switch (getType()) {
            case STRING:
                // A null string leaves string_value out of the object, and loadFromJson reads that
                // back as null.
                res.put("string_value", getStringValue());
                break;
            case BOOLEAN:
                res.put("boolean_value", getBooleanValue());
                break;
            case INTEGER:
                res.put("integer_value", getIntegerValue());
                break;
        }
        return res;
    }

    public String getKey() {
        return key;
    }

    public FilePropertyType getType() {
        return type;
    }

    public String getStringValue() {
        return stringValue.get();
    }

    /**
     * Returns the live property, so bindings see later loads and setter calls.
     */
    public StringProperty stringValueProperty() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue.set(stringValue);
    }

    public boolean getBooleanValue() {
        return booleanValue.get();
    }

    public BooleanProperty booleanValueProperty() {
        return booleanValue;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue.set(booleanValue);
    }

    public int getIntegerValue() {
        return integerValue.get();
    }

    public IntegerProperty integerValueProperty() {
        return integerValue;
    }

    public void setIntegerValue(int integerValue) {
        this.integerValue.set(integerValue);
    }
}
