package com.oe.common.model.references;

import com.oe.common.model.Role;

import org.json.JSONObject;
import org.simpleframework.xml.Element;

public class RoleReference extends CommonReference {
	private Role role = Role.UNKNOWN;

	/**
	 * The name and id constructors keep the unknown role, as this one does; only the JSON
	 * constructor reads a role.
	 */
	public RoleReference() {
		role = Role.UNKNOWN;
	}
	public RoleReference(String name) {
		super(name);
	}

	public RoleReference(Long id, String name) {
		super(id, name);
	}

	public RoleReference(JSONObject obj) {
		super(obj);
		role = new Role(obj);
	}

	@Element(required = false)
	public boolean getIsSupervisor() {
		return role.isSupervisor();
	}

	public Role getRole() {
		return role;
	}
}
