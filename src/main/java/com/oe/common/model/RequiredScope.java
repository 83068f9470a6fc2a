package com.oe.common.model;

/**
 * Holds authorization requirements for each field or control.
 */
public enum RequiredScope {
    UNAVAILABLE,
    SELF,
    DIRECT,
    INDIRECT,
    REPORT,
    ORGANIZATION,
    ORPHAN,
    UTILITY;

    /**
     * Compares {@code scope} with this scope and determines is scope is adequate based on hierarchy.
     *
     * @param scope the scope to compare against this scope.
     * @return true if this scope is adequate or met by given {@code scope}.
     */
    public boolean fulfilledBy(Scope scope) {
        // ORGANIZATION scope satisfies every requirement except UTILITY, which is met only by a
        // utility scope. UNAVAILABLE is never fulfilled. REPORT and ORPHAN accept only
        // organization scope.
        switch (this) {
            case SELF:
                return scope.isOrganization() || scope.isSelf();
            case DIRECT:
                return scope.isUserDirectReports() || scope.isOrganization();
            case INDIRECT:
                return scope.isUserIndirectReports() || scope.isOrganization();
            case REPORT:
                return scope.isOrganization();
            case ORGANIZATION:
                return scope.isOrganization();
            case ORPHAN:
                return scope.isOrganization();
            case UTILITY:
                return scope.isUtility();
            default:
                return false;
        }
    }

}
