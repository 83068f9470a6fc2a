/*
 * Models the reach of a permission as six independent flags. The shared constants are each built
 * from one back-end symbol, while fromJson accepts the flags in any mix. equals and hashCode
 * compare all six flags, so a Scope read by fromJson with only for_self true equals SELF, and the
 * constants can be tested with equals instead of identity.
 */
package com.oe.common.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

public class Scope {
	/**
	 * Each constant sets exactly one flag through the symbol constructor, and the symbols match
	 * the JSON keys that fromJson reads.
	 */
	public static final Scope DIRECT = new Scope("for_user_direct_reports");
	public static final Scope INDIRECT = new Scope("for_user_indirect_reports");
	public static final Scope ORGANIZATION = new Scope("for_organization");
	public static final Scope GROUP_AND_SUBORDINATES = new Scope("for_group_and_subordinates");
	public static final Scope UTILITY = new Scope("for_utility");
	public static final Scope SELF = new Scope("for_self");

	private boolean forUserDirectReports = false;
	private boolean forUserIndirectReports = false;
	private boolean forOrganization = false;
	private boolean forGroupAndSubordinates = false;
	private boolean forUtility = false;
	private boolean forSelf =false;

	/**
	 * Leaves every flag false; only fromJson uses it, and fromJson then sets each flag itself.
	 */
	private Scope() {
	}

	/**
	 * An unrecognised symbol matches no branch and leaves all flags false, the same as a scope
	 * with no flag set.
	 */
	private Scope(String backEndSymbol) {
		if (backEndSymbol.equals("for_user_direct_reports")) {
			forUserDirectReports = true;
		} else if (backEndSymbol.equals("for_user_indirect_reports")) {
			forUserIndirectReports = true;
		} else if (backEndSymbol.equals("for_group_and_subordinates")) {
			forGroupAndSubordinates = true;
		} else if (backEndSymbol.equals("for_organization")) {
			forOrganization = true;
		} else if (backEndSymbol.equals("for_utility")) {
			forUtility = true;
		} else if(backEndSymbol.equals("for_self")){
			forSelf = true;
		}
	}

	public boolean isUserDirectReports() {
		return forUserDirectReports;
	}

	public boolean isUserIndirectReports() {
		return forUserIndirectReports;
	}

	public boolean isOrganization() {
		return forOrganization;
	}

	public boolean isGroupAndSubordinates() {
		return forGroupAndSubordinates;
	}

	public boolean isUtility() {
		return forUtility;
	}

	public boolean isSelf() { return forSelf; }

	public static Scope fromJson(JSONObject json) {
		Scope s = new Scope();
		// A key that is absent or JSON null reads as false, so {"for_organization": true} alone
		// yields a scope equal to ORGANIZATION.
		s.forUserDirectReports = (!json.isNull("for_user_direct_reports") && json.getBoolean("for_user_direct_reports"));
		s.forUserIndirectReports = (!json.isNull("for_user_indirect_reports") && json.getBoolean("for_user_indirect_reports"));
		s.forOrganization = (!json.isNull("for_organization") && json.getBoolean("for_organization"));
		s.forGroupAndSubordinates = (!json.isNull("for_group_and_subordinates") && json.getBoolean("for_group_and_subordinates"));
		s.forUtility = (!json.isNull("for_utility") && json.getBoolean("for_utility"));
		s.forSelf = (!json.isNull("for_self") && json.getBoolean("for_self"));

		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Scope scope = (Scope) o;

		return new EqualsBuilder()
				.append(forUserDirectReports, scope.forUserDirectReports)
				.append(forUserIndirectReports, scope.forUserIndirectReports)
				.append(forOrganization, scope.forOrganization)
				.append(forGroupAndSubordinates, scope.forGroupAndSubordinates)
				.append(forUtility, scope.forUtility)
				.append(forSelf, scope.forSelf)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same six flags that equals compares, so equal scopes always get equal hash
		// codes.
		return new HashCodeBuilder(17, 37)
				.append(forUserDirectReports)
				.append(forUserIndirectReports)
				.append(forOrganization)
				.append(forGroupAndSubordinates)
				.append(forUtility)
				.append(forSelf)
				.toHashCode();
	}
}
