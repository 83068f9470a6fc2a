package com.oe.common.model;

import com.oe.common.bundles.Res;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a single privilege entry.
 */
public class Privilege {
    /**
     * Built-in privileges follow. Each key is the resource-bundle prefix that supplies its name,
     * description and header, while subject, action and scope are what server JSON is matched
     * against.
     */
    private static final Logger log = LoggerFactory.getLogger(Privilege.class);
    public static final Privilege USER_READ_DIRECT = new Privilege(
            "priv.user.read.direct",
            "user",
            "read",
            Scope.DIRECT);
    public static final Privilege USER_READ_INDIRECT = new Privilege(
            "priv.user.read.indirect",
            "user",
            "read",
            Scope.INDIRECT);
    public static final Privilege USER_READ_ORG = new Privilege(
            "priv.user.read.org",
            "user",
            "read",
            Scope.ORGANIZATION);
    public static final Privilege USER_WRITE_DIRECT = new Privilege(
            "priv.user.write.direct",
            "user",
            "write",
            Scope.DIRECT);
    public static final Privilege USER_WRITE_INDIRECT = new Privilege(
            "priv.user.write.indirect",
            "user",
            "write",
            Scope.INDIRECT);
    public static final Privilege USER_WRITE_ORG = new Privilege(
            "priv.user.write.org",
            "user",
            "write",
            Scope.ORGANIZATION);
    public static final Privilege JCA_READ_DIRECT = new Privilege(
            "priv.jca.read.direct",
            "jca",
            "read",
            Scope.DIRECT);
    public static final Privilege JCA_READ_INDIRECT = new Privilege(
            "priv.jca.read.indirect",
            "jca",
            "read",
            Scope.INDIRECT);
    public static final Privilege JCA_READ_ORG = new Privilege(
            "priv.jca.read.org",
            "jca",
            "read",
            Scope.ORGANIZATION);
    public static final Privilege JCA_WRITE_DIRECT = new Privilege(
            "priv.jca.write.direct",
            "jca",
            "write",
            Scope.DIRECT);
    public static final Privilege JCA_WRITE_INDIRECT = new Privilege(
            "priv.jca.write.indirect",
            "jca",
            "write",
            Scope.INDIRECT);
    public static final Privilege JCA_WRITE_ORG = new Privilege(
            "priv.jca.write.org",
            "jca",
            "write",
            Scope.ORGANIZATION);
    public static final Privilege JCA_UNLOCK_DIRECT = new Privilege(
            "priv.jca.unlock.direct",
            "jca",
            "unlock",
            Scope.DIRECT);
    public static final Privilege JCA_UNLOCK_INDIRECT = new Privilege(
            "priv.jca.unlock.indirect",
            "jca",
            "unlock",
            Scope.INDIRECT);
    /**
     * The constant name says WORLD, but its key and scope are the organization ones.
     */
    public static final Privilege JCA_UNLOCK_WORLD = new Privilege(
            "priv.jca.unlock.org",
            "jca",
            "unlock",
            Scope.ORGANIZATION);
    public static final Privilege AUDIT_READ_DIRECT = new Privilege(
            "priv.audit.read.direct",
            "audit",
            "read",
            Scope.DIRECT);
    public static final Privilege AUDIT_READ_INDIRECT = new Privilege(
            "priv.audit.read.indirect",
            "audit",
            "read",
            Scope.INDIRECT);
    public static final Privilege AUDIT_READ_ORG = new Privilege(
            "priv.audit.read.org",
            "audit",
            "read",
            Scope.ORGANIZATION);
    public static final Privilege ORPHAN_READ_ORG = new Privilege(
            "priv.orphan.read.org",
            "orphan",
            "read",
            Scope.ORGANIZATION);
    public static final Privilege ORPHAN_WRITE_ORG = new Privilege(
            "priv.orphan.write.org",
            "orphan",
            "write",
            Scope.ORGANIZATION);
    public static final Privilege AUDIT_WRITE_ORG = new Privilege(
            "priv.audit.write.org",
            "audit",
            "write",
            Scope.ORGANIZATION);
    /**
     * Several utility privileges share subject "system", action "manage" and scope UTILITY, so
     * similar() cannot tell them apart; matching by subject, action and scope returns whichever
     * comes first in values().
     */
    public static final Privilege FORM_FILL = new Privilege(
            "priv.form.fill",
            "system",
            "manage",
            Scope.UTILITY);
    public static final Privilege SYSTEM_MESSAGES = new Privilege(
            "priv.system.messages",
            "system",
            "manage",
            Scope.UTILITY);
    public static final Privilege SYSTEM_VARIABLES = new Privilege(
            "priv.system.variables",
            "system",
            "manage",
            Scope.UTILITY);
    public static final Privilege ROLE_WRITE = new Privilege(
            "priv.role.write",
            "system",
            "manage",
            Scope.UTILITY);
    public static final Privilege ROLE_ASSIGN_ORG = new Privilege(
            "priv.role.assign",
            "user",
            "assign_role",
            Scope.ORGANIZATION);
    public static final Privilege SUPERUSER_ASSIGN = new Privilege(
            "priv.superuser.assign",
            "system",
            "manage",
            Scope.UTILITY);
    public static final Privilege TAG_WRITE = new Privilege(
            "priv.tag.write",
            "tag",
            "manage",
            Scope.UTILITY);
    public static final Privilege TAG_APPROVE = new Privilege(
            "priv.tag.approve",
            "tag",
            "manage",
            Scope.UTILITY);
    public static final Privilege ACCOUNT_ALERTS_RECEIVE = new Privilege(
            "priv.account.alerts.receive",
            "system",
            "manage",
            Scope.UTILITY);
    public static final Privilege PROPERTY_WRITE = new Privilege(
            "priv.property.write",
            "property",
            "write",
            Scope.UTILITY);

    /**
     * name holds the localized display text from the bundle, not the key, so lookups by name
     * depend on the current locale.
     */
    private String name, subject, desc, header, action;
    private Scope scope; // For whom privilege applies

    private Privilege(){}

    /**
     * Creates a priv object.
     * @param key the key for the resource bundle.
     */
    private Privilege(String key, String subject, String action, Scope scope) {
        this.name = Res.get(key+".name");
        this.desc = Res.get(key+".desc");
        this.header = Res.get(key+".header");
        this.subject = subject;
        this.action = action;
        this.scope = scope;
    }

    /**
     *
     * @return a list of all known core priv objects
     */
    public static List<Privilege> values() {
        // The order here decides which privilege find() returns when several are similar. A new
        // constant must be added here as well, or lookups will never return it.
        List<Privilege> v = new ArrayList<>();
        v.add(USER_READ_DIRECT);
        v.add(USER_READ_INDIRECT);
        v.add(USER_READ_ORG);
        v.add(USER_WRITE_DIRECT);
        v.add(USER_WRITE_INDIRECT);
        v.add(USER_WRITE_ORG);
        v.add(JCA_READ_DIRECT);
        v.add(JCA_READ_INDIRECT);
        v.add(JCA_READ_ORG);
        v.add(JCA_WRITE_DIRECT);
        v.add(JCA_WRITE_INDIRECT);
        v.add(JCA_WRITE_ORG);
        v.add(JCA_UNLOCK_DIRECT);
        v.add(JCA_UNLOCK_INDIRECT);
        v.add(JCA_UNLOCK_WORLD);
        v.add(AUDIT_READ_DIRECT);
        v.add(AUDIT_READ_INDIRECT);
        v.add(AUDIT_READ_ORG);
        v.add(ORPHAN_READ_ORG);
        v.add(ORPHAN_WRITE_ORG);
        v.add(AUDIT_WRITE_ORG);
        v.add(FORM_FILL);
        v.add(SYSTEM_MESSAGES);
        v.add(SYSTEM_VARIABLES);
        v.add(ROLE_WRITE);
        v.add(ROLE_ASSIGN_ORG);
        v.add(SUPERUSER_ASSIGN);
        v.add(TAG_WRITE);
        v.add(TAG_APPROVE);
        v.add(ACCOUNT_ALERTS_RECEIVE);
        v.add(PROPERTY_WRITE);
        return v;
    }

    /**
     * Loads privilege metadata from the given JSON object. If the privilege metadata can be found within {values()}
     * then that is returned. If not, then a privilege object is created.
     */
    public static Optional<Privilege> fromJson(JSONObject json) {
        // Resolution goes in three steps: exact localized name, then a built-in with the same
        // subject, action and scope, and finally a new placeholder privilege. The result is
        // therefore never empty, and a missing "name" or "action" key throws.
        String name = json.getString("name");
        Optional<Privilege> priv = findPrivilegeByName(name);
        if(priv.isPresent()) {
            return priv;
        }
        priv = find(json);
        if(priv.isPresent()) {
            return priv;
        }
        // Could not find
        Privilege.log.warn("Created privilege: " + json.toString());
        priv = Optional.of(create(json));
        return priv;
    }

    /**
     *
     * @return The privilege name.
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return The privilege subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     *
     * @return The description
     */
    public String getDesc() {
        return desc;
    }

    /**
     *
     * @return The header for authorization panel
     */
    public String getHeader() {
        return header;
    }

    /**
     *
     * @return scope for which entity the privilege applies.
     */
    public Scope getScope() {
        return scope;
    }

    /**
     *
     * @return The privilege action.
     */
    public String getAction() {
        return action;
    }

    /**
     * Attempts to find and return a priv with name equal to {@code name}.
     *
     * @param name object name to search.
     * @return empty Optional or Optional containing given priv.
     */
    public static Optional<Privilege> findPrivilegeByName(String name) {
        if(name == null || name.isEmpty()) {
            return Optional.empty();
        } else {
            // Builds a fresh list on every call, so each lookup is a linear scan over all
            // built-ins.
            for(Privilege p : values()) {
                if(p.getName().equals(name)) {
                    return Optional.of(p);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Finds and returns similar. Similar is based on the subject, action and the scope.
     *
     * @return empty Optional if no similar priv is found.
     */
    public static Optional<Privilege> find(JSONObject json) {
        // The JSON "name" becomes the subject of the temporary privilege, so for a match it must
        // equal a built-in's subject, for example "user" or "jca".
        Privilege tmp = create(json);
        for(Privilege priv : values()) {
            if(priv.similar(tmp)) {
                return Optional.of(priv); // Maybe not exactly same priv but similar enough.
            }
        }
        return Optional.empty();
    }

    /**
     * Creates and returns a priv which subject, action and scope are the same as the given
     * {@code JSONObject}. This priv can be compared to other priv objects to see if the
     * more or less the same priv.
     *
     * @return created priv.
     */
    private static Privilege create(JSONObject json) {
        Privilege p = new Privilege();
        p.action = json.getString("action");
        // The subject comes from the JSON "name" key, the same key that fromJson first tried as a
        // display name.
        p.subject = json.getString("name");
        p.scope = Scope.fromJson(json);
        p.name = "Untitled Privilege";
        p.header = "";
        p.desc = "";
        return p;
    }

    /**
     * Compares this and given priv object as equal based on subject, action and scope.
     *
     * @return true if these two privs are same, else false.
     */
    public boolean similar(Privilege p) {
        // The display name is ignored here; only subject, action and scope count. If this
        // privilege has a null field, calling this throws.
        return subject.equals(p.getSubject()) &&
                action.equals(p.getAction()) &&
                scope.equals(p.getScope());
    }

}
