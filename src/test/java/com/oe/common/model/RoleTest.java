/*
 * The first test logs in to the test backend as two seeded users and loads roles into a
 * ReferenceComboBox. It checks the logged-in role, its privileges, and which RequiredScope values
 * their scopes fulfil. The second test builds a Role from JSON and checks deepCopy and toJson.
 * Settings point at a fresh temporary folder for each test.
 */
package com.oe.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.model.references.RoleReference;
import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.ui.components.ReferenceComboBox;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rolesComeFromTheServerWithTheirScopes() throws Exception {
		TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		TestEnvironment.login("bob@example.com", "bob-pass-22");

		// The box is built on the FX thread and preselects id 2; its value appears later, so
		// waitUntil polls for it for up to ten seconds.
		ReferenceComboBox<RoleReference> box = FxTestSupport.onFx(() -> {
			ReferenceComboBox<RoleReference> b = new ReferenceComboBox<>(new RoleReferenceService());
			b.setValueById(2);
			return b;
		});
		FxTestSupport.waitUntil(() -> box.getValue() != null, 10_000);
		assertEquals(Arrays.asList("Engineer", "Supervisor"),
			FxTestSupport.onFx(() -> box.getItems().stream().map(RoleReference::getName).collect(Collectors.toList())));
		assertTrue(box.getValue().getIsSupervisor());
		// a role typed into the box is a new reference of the unknown role
		assertFalse(FxTestSupport.onFx(() -> box.getConverter().fromString("Auditor")).getIsSupervisor());

		Role role = LoginContext.inst().getAuthUser().getRole();
		assertEquals("Supervisor", role.getName());
		assertTrue(role.getPrivileges().containsAll(Arrays.asList(Privilege.USER_READ_ORG, Privilege.PROPERTY_WRITE)));
		Scope org = Privilege.USER_READ_ORG.getScope();
		// The organisation-level scope fulfils DIRECT and REPORT but not UTILITY, which the
		// PROPERTY_WRITE scope does fulfil.
		assertTrue(RequiredScope.DIRECT.fulfilledBy(org) && RequiredScope.REPORT.fulfilledBy(org));
		assertFalse(RequiredScope.UTILITY.fulfilledBy(org));
		assertTrue(RequiredScope.UTILITY.fulfilledBy(Privilege.PROPERTY_WRITE.getScope()));

		TestEnvironment.login("alice@example.com", "alice-pass-1");
		Role engineer = LoginContext.inst().getAuthUser().getRole();
		// The second login replaces the auth user held by LoginContext, so this role belongs to
		// the other user; its first privilege's scope does not fulfil INDIRECT.
		assertEquals(Arrays.asList(Privilege.JCA_READ_DIRECT, Privilege.JCA_WRITE_DIRECT), engineer.getPrivileges());
		assertFalse(RequiredScope.INDIRECT.fulfilledBy(engineer.getPrivileges().get(0).getScope()));
	}

	@Test
	public void aCopyHasListsOfItsOwnAndThePayloadKeepsTheSelfScope() {
		Role role = new Role(new JSONObject("{\"id\": 7, \"name\": \"Self service\", \"privileges\": "
			+ "[{\"name\": \"user\", \"action\": \"personal_profile_write\", \"for_self\": true}]}"));
		role.getUsers().add(101);

		// The copy must own its lists: clearing its privileges and adding user 102 leaves the
		// original with one privilege and only user 101.
		Role copy = role.deepCopy();
		copy.getPrivileges().clear();
		copy.getUsers().add(102);
		assertEquals(1, role.getPrivileges().size());
		assertEquals(Arrays.asList(101), role.getUsers());

		// toJson carries the parsed for_self flag, and for_organization reads false; optBoolean
		// also gives false when the key is absent.
		JSONObject sent = role.toJson().getJSONArray("privileges").getJSONObject(0);
		assertTrue(sent.optBoolean("for_self"));
		assertFalse(sent.optBoolean("for_organization"));
	}
}
