/*
 * Models a role as JavaFX properties: a name, a supervisor flag, a list of Privilege objects and a
 * list of integer user ids, built from a JSON object and written back with toJson. Incoming
 * privilege objects are resolved through Privilege.fromJson, so a role reuses the instances from
 * Privilege.values() wherever a match is found. Equality and hashing use only the id, while
 * toString and findRoleByName work on the name. deepCopy gives a copy whose lists can be edited
 * without touching the source role.
 */
package com.oe.common.model;

import com.oe.common.bundles.Res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing resources for a single role.
 */
public class Role {
    private static final Logger log = LoggerFactory.getLogger(Role.class);

    /**
     * Defaults to 0 with the no-argument constructor; the JSON constructor reads it with getInt.
     */
    private LongProperty id = new SimpleLongProperty();
    private StringProperty name = new SimpleStringProperty("");
    private BooleanProperty supervisor = new SimpleBooleanProperty(false);
    private StringProperty desc = new SimpleStringProperty("");
    private BooleanProperty superuser = new SimpleBooleanProperty(false);

    private ListProperty<Privilege> privileges = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * The JSON constructor never fills this; user ids get in only through setUsers or through the
     * list returned by getUsers.
     */
    private ListProperty<Integer> users = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Shared placeholder with id -1 and a name loaded from the resource bundle; because equals
     * compares ids only, any role with id -1 counts as equal to it.
     */
    public static final Role UNKNOWN = new Role(Res.get("login.role.unknown"), -1);


    public Role() {
    }

    private Role(String name, int id) {
        this.name.set(name);
        this.id.set(id);
    }

    /**
     * The id and name keys are required and read without a null check, so a missing key throws
     * JSONException, while is_supervisor defaults to false when absent or null. Description,
     * superuser flag and user ids are not read and keep their defaults.
     */
    public Role(JSONObject json) {
        id.set(json.getInt("id"));
        name.set(json.getString("name"));
        supervisor.set(!json.isNull("is_supervisor") ? json.getBoolean("is_supervisor") : false);
        // When privileges is absent, the initial empty list stays; when present, it must hold an
        // array of objects.
        if (json.has("privileges")) {
            JSONArray privilegeArray = json.getJSONArray("privileges");
            ArrayList<Privilege> list = new ArrayList<>();
            for (int i = 0; i < privilegeArray.length(); i++) {
                JSONObject item = privilegeArray.getJSONObject(i);
                // Privilege.fromJson first tries an exact match on the privilege name, then a
                // match on subject, action and scope. Otherwise it builds a new "Untitled
                // Privilege" and logs a warning.
                Optional<Privilege> priv = Privilege.fromJson(item);
                if (priv.isPresent()) {
                    list.add(priv.get());
                } else {
                    Role.log.error("Role: " + this.name.get() + "[id:" + this.id.get() + "]. Unable to convert Privilege from JSON: " + item.toString());
                }
            }
            // Sets the whole list in one step, so listeners of the property see a single change
            // rather than one per element.
            this.setPrivileges(FXCollections.observableArrayList(list));
        }
    }

    /**
     * @param array JSONArray representing roles.
     * @return list of Role objects. If given array is empty then empty list is returned.
     */
    public static List<Role> toList(JSONArray array) {
        // Builds one Role per element in array order, and an empty array gives an empty list. Each
        // element must be an object, and a malformed element aborts the whole call with the
        // exception from the Role constructor.
        ArrayList<Role> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Role(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Searches and returns role list for one with {@code roleName}.
     *
     * @param roles    role list to find.
     * @param roleName role name to find.
     * @return a role within {@code roles} having {@code roleName} or an empty Optional if didn't find matching role.
     */
    public static Optional<Role> findRoleByName(Collection<Role> roles, String roleName) {
        // Returns the first role in iteration order whose name equals roleName exactly,
        // case-sensitive; a null roleName matches nothing.
        for (Role r : roles) {
            if (r.getName().equals(roleName)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        // Only the name is returned, so two roles with different ids but the same name print the
        // same.
        return this.name.get();
    }

    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    public void setId(long id) {
        this.id.set(id);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getDesc() {
        return desc.get();
    }

    public StringProperty descProperty() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc.set(desc);
    }

    public boolean isSuperuser() {
        return superuser.get();
    }

    public BooleanProperty superuserProperty() {
        return superuser;
    }

    public void setSuperuser(boolean superuser) {
        this.superuser.set(superuser);
    }

    public ObservableList<Privilege> getPrivileges() {
        return privileges.get();
    }

    public ListProperty<Privilege> privilegesProperty() {
        return privileges;
    }

    public void setPrivileges(ObservableList<Privilege> privileges) {
        this.privileges.set(privileges);
    }

    public ObservableList<Integer> getUsers() {
        return users.get();
    }

    public ListProperty<Integer> usersProperty() {
        return users;
    }

    public void setUsers(ObservableList<Integer> users) {
        this.users.set(users);
    }

    public boolean isSupervisor() {
        return supervisor.get();
    }

    public BooleanProperty supervisorProperty() {
        return supervisor;
    }

    public void setSupervisor(boolean supervisor) {
        this.supervisor.set(supervisor);
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two roles with id 5 but different names or privileges are equal;
        // the getClass check makes a subclass instance never equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Role that = (Role) o;

        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, keeping the two consistent for sets and maps.
        return Long.hashCode(getId());
    }

    /**
     * @return a copy Role of this role holding the same persistent values.
     */
    public Role deepCopy() {
        // The copy gets lists of its own holding the same privileges and user ids, so changing a
        // list through one role leaves the other alone. The description and superuser flag are
        // not copied.
        Role copy = new Role();
        this.setPersistent(copy);
        return copy;
    }

    /**
     * Copies those Role properties that represent database entities. Some values are not copied.
     */
    private void setPersistent(Role dest) {
        dest.setId(this.getId());
        dest.setName(this.getName());
        dest.setSupervisor(this.isSupervisor());
        dest.setPrivileges(FXCollections.observableArrayList(this.getPrivileges()));
        dest.setUsers(FXCollections.observableArrayList(this.getUsers()));
    }


    /**
     * Writes only name, is_supervisor and privileges; id, description, superuser flag and users
     * are left out. For predefined privileges the name written is the text loaded from the
     * resource bundle, which Privilege.fromJson matches first when this JSON is read back.
     */
    public JSONObject toJson() {
        JSONObject params = new JSONObject();
        params.put("name", this.getName());
        params.put("is_supervisor", this.isSupervisor());
        JSONArray arr = new JSONArray();
        for (Privilege pri : this.getPrivileges()) {
            JSONObject obj = new JSONObject();
            obj.put("name", pri.getName());
            obj.put("description", pri.getDesc());
            obj.put("action", pri.getAction());
            // Scope is sent as six separate booleans taken from the privilege's Scope object.
            obj.put("for_user_direct_reports", pri.getScope().isUserDirectReports());
            obj.put("for_user_indirect_reports", pri.getScope().isUserIndirectReports());
            obj.put("for_group_and_subordinates", pri.getScope().isGroupAndSubordinates());
            obj.put("for_organization", pri.getScope().isOrganization());
            obj.put("for_utility", pri.getScope().isUtility());
            obj.put("for_self", pri.getScope().isSelf());
            arr.put(obj);
        }
        params.put("privileges", arr);
        return params;
    }

}
