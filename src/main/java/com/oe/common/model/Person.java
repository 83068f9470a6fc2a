/*
 * Models a user account as JavaFX properties so views can bind to each field, and fills them from
 * a JSON object whose keys use snake_case names. Absent or JSON-null keys fall back to the same
 * defaults as the field initializers (0, empty string, false, empty list). The provider key is the
 * exception and must be present. The list fields keep only the name of each location or
 * organization object. formatFullName builds a display name from the first name, last name and
 * email, in that order of preference.
 */
package com.oe.common.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Person {

    /**
     * Each property object is created once and never replaced, so bindings made through the
     * xxxProperty accessors stay attached; the setters change the value, not the property.
     */
    private IntegerProperty id = new SimpleIntegerProperty(0);
    private StringProperty email = new SimpleStringProperty("");
    /**
     * Defaults to AuthService.OE only for instances made with the no-argument constructor; the
     * JSON constructor always overwrites it.
     */
    private ObjectProperty<AuthService> provider = new SimpleObjectProperty(AuthService.OE);
    private StringProperty firstName = new SimpleStringProperty("");
    private StringProperty lastName = new SimpleStringProperty("");
    private StringProperty employeeIdString = new SimpleStringProperty("");
    private StringProperty employeeStartDateIso8601 = new SimpleStringProperty("");
    private StringProperty title = new SimpleStringProperty("");
    private StringProperty photoBase64 = new SimpleStringProperty("");
    private IntegerProperty roleId = new SimpleIntegerProperty(0);

    private BooleanProperty manager = new SimpleBooleanProperty(false);

    /**
     * These start as empty observable lists, so getLocations and getOrganizations return a list
     * rather than null before any data is loaded.
     */
    private ListProperty<String> locations = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<String> organizations = new SimpleListProperty<>(FXCollections.observableArrayList());


    public Person() {
    }

    /**
     * Each optional key is checked with isNull first, which in org.json is true both for a missing
     * key and for an explicit JSON null, so either case gives the default. A present value of the
     * wrong type makes getInt, getString or getBoolean throw JSONException, and construction
     * fails.
     */
    public Person(JSONObject json) {

        id.set(!json.isNull("id") ? json.getInt("id") : 0);
        email.set(!json.isNull("email") ? json.getString("email") : "");
        // This key is read without the isNull guard, so it must be present with a string value or
        // getString throws JSONException; the string is then mapped through
        // AuthService.getByStringValue.
        provider.set(AuthService.getByStringValue(json.getString("provider")));
        firstName.set(!json.isNull("first_name") ? json.getString("first_name") : "");
        lastName.set(!json.isNull("last_name") ? json.getString("last_name") : "");
        employeeIdString.set(!json.isNull("employee_id_string") ? json.getString("employee_id_string") : "");
        employeeStartDateIso8601.set(!json.isNull("employee_start_date_iso8601") ? json.getString("employee_start_date_iso8601") : "");
        title.set(!json.isNull("title") ? json.getString("title") : "");
        photoBase64.set(!json.isNull("photo_base64") ? json.getString("photo_base64") : "");
        roleId.set(!json.isNull("role_id") ? json.getInt("role_id") : 0);
        manager.set(!json.isNull("manager") ? json.getBoolean("manager") : false);

        // Each array element must be an object with a string name key, and only that name is kept,
        // so {"locations":[{"name":"North"}]} gives the list [North]. Names are appended to the
        // list from the field initializer, and duplicates are kept.
        JSONArray locationsJsonArray = !json.isNull("locations") ? json.getJSONArray("locations") : null;
        if (locationsJsonArray != null) {
            for (int i = 0; i < locationsJsonArray.length(); i++) {
                locations.add(locationsJsonArray.getJSONObject(i).getString("name"));
            }
        }
        // Same conversion as locations: an absent or null key leaves the list empty.
        JSONArray organizationsJsonArray = !json.isNull("organizations") ? json.getJSONArray("organizations") : null;
        if (organizationsJsonArray != null) {
            for (int i = 0; i < organizationsJsonArray.length(); i++) {
                organizations.add(organizationsJsonArray.getJSONObject(i).getString("name"));
            }
        }
    }

    public int getId() {
        return id.get();
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public void setId(int id) {
        this.id.set(id);
    }

    public String getEmail() {
        return email.get();
    }

    public StringProperty emailProperty() {
        return email;
    }

    public void setEmail(String email) {
        this.email.set(email);
    }

    public AuthService getProvider() {
        return provider.get();
    }

    public ObjectProperty<AuthService> providerProperty() {
        return provider;
    }

    public void setProvider(AuthService provider) {
        this.provider.set(provider);
    }

    public String getFirstName() {
        return firstName.get();
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName.set(firstName);
    }

    public String getLastName() {
        return lastName.get();
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName.set(lastName);
    }

    public String getEmployeeIdString() {
        return employeeIdString.get();
    }

    public StringProperty employeeIdStringProperty() {
        return employeeIdString;
    }

    public void setEmployeeIdString(String employeeIdString) {
        this.employeeIdString.set(employeeIdString);
    }

    public String getEmployeeStartDateIso8601() {
        return employeeStartDateIso8601.get();
    }

    public StringProperty employeeStartDateIso8601Property() {
        return employeeStartDateIso8601;
    }

    public void setEmployeeStartDateIso8601(String employeeStartDateIso8601) {
        this.employeeStartDateIso8601.set(employeeStartDateIso8601);
    }

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public String getPhotoBase64() {
        return photoBase64.get();
    }

    public StringProperty photoBase64Property() {
        return photoBase64;
    }

    public void setPhotoBase64(String photoBase64) {
        this.photoBase64.set(photoBase64);
    }

    public int getRoleId() {
        return roleId.get();
    }

    public IntegerProperty roleIdProperty() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId.set(roleId);
    }

    public boolean isManager() {
        return manager.get();
    }

    public BooleanProperty managerProperty() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager.set(manager);
    }

    /**
     * Returns the list held by the property, not a copy, so adding to it changes this Person and
     * notifies the property's listeners.
     */
    public ObservableList<String> getLocations() {
        return locations.get();
    }

    public ListProperty<String> locationsProperty() {
        return locations;
    }

    /**
     * Replaces the whole list held by the property, and later reads return the passed list itself,
     * so the caller and this Person share it.
     */
    public void setLocations(ObservableList<String> locations) {
        this.locations.set(locations);
    }

    public ObservableList<String> getOrganizations() {
        return organizations.get();
    }

    public ListProperty<String> organizationsProperty() {
        return organizations;
    }

    public void setOrganizations(ObservableList<String> organizations) {
        this.organizations.set(organizations);
    }
    /**
     * Prefers "first last", then whichever single name is non-empty, then the email. First "Sam"
     * with last "" gives "Sam", first "" with last "Lee" gives "Lee", and both empty give the
     * email, which may itself be empty. Neither name may be null, since isEmpty is called on both.
     */
    public String formatFullName() {
        StringBuilder buf = new StringBuilder();
        if (!this.firstName.get().isEmpty()) {
            buf.append(this.firstName.get());
            if (!this.lastName.get().isEmpty()) {
                buf.append(' ').append(this.lastName.get());
            }
        } else {
            if (!this.lastName.get().isEmpty()) {
                buf.append(this.lastName.get());
            } else {
                buf.append(this.email.get());
            }
        }
        return buf.toString();
    }
}
