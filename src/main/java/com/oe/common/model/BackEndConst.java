/*
 * Holds only string constants, grouped by prefix into actions, subjects, scopes and a few keys;
 * the class has no state or behaviour.
 */
package com.oe.common.model;

public class BackEndConst {
    /**
     * These are compile-time constants, so their values are inlined into the classes that use
     * them, and changing one requires recompiling those users.
     */
    public static final String ACTION_APPROVE = "approve";
    public static final String ACTION_ASSIGN = "assign";
    public static final String ACTION_ASSIGN_ROLE = "assign_role";
    public static final String ACTION_ASSIGN_SUPERVISOR = "assign_supervisor";
    public static final String ACTION_MANAGE = "manage";
    public static final String ACTION_READ = "read";
    public static final String ACTION_UNLOCK = "unlock";
    public static final String ACTION_WRITE = "write";
    public static final String ACTION_PERSONAL_PROFILE_WRITE = "personal_profile_write";

    /**
     * The subject values are single lower-case words, unlike the snake-case action and scope
     * values.
     */
    public static final String SUBJECT_AUDIT = "audit";
    public static final String SUBJECT_JCA = "jca";
    public static final String SUBJECT_ORPHAN = "orphan";
    public static final String SUBJECT_PROPERTY = "property";
    public static final String SUBJECT_USER = "user";
    public static final String SUBJECT_SYSTEM = "system";
    public static final String SUBJECT_TAG = "tag";

    /**
     * Every scope value begins with "for_".
     */
    public static final String SCOPE_SELF = "for_self";
    public static final String SCOPE_DIRECT = "for_user_direct_reports";
    public static final String SCOPE_INDIRECT = "for_user_indirect_reports";
    public static final String SCOPE_ORG = "for_organization";
    public static final String SCOPE_GROUP_AND_SUBORDINATES = "for_group_and_subordinates";
    public static final String SCOPE_UTILITY  = "for_utility";

    /**
     * The company constants hold key names rather than the company's actual name or logo.
     */
    public static final String COMPANY_NAME = "company_name";
    public static final String COMPANY_LOGO = "company_logo";

    public static final String FPKEY_SUBMITTED = "submitted";
}
