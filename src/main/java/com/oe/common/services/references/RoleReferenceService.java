/*
 * Serves role references as RoleReference objects from "v1/roles".
 */
package com.oe.common.services.references;

import com.oe.common.model.references.RoleReference;

public class RoleReferenceService implements IReferenceService<RoleReference> {
	@Override
	public String getRefName() {
		return "roles";
	}
}
