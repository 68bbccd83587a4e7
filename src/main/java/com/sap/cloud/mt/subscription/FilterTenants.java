/*
 * Supplies predicates that keep only ordinary tenant ids, dropping internal, placeholder and
 * migrated ones.
 */
package com.sap.cloud.mt.subscription;

import java.util.Locale;
import java.util.function.Predicate;

public class FilterTenants {

    public static final String MT_LIB_TENANT = "MT_LIB_TENANT";
    public static final String MT_LIB_TENANT_PREFIX = "MT_LIB_TENANT-";
    private static final String META = "__META__";
    private static final String TENANT = "TENANT";
    private static final String DUMMY = "DUMMY";
    private static final String MIGRATED = "_migrated";
    private static final String SIDECAR_TENANT = "t0";

    private FilterTenants(){}

    static Predicate<String> realTenants() {
        // Prefix and exact checks are case-sensitive, so "TENANT-x" is dropped but "tenant-x" is
        // kept. "_migrated" and "t0" match in any case, so "A_MIGRATED" and "T0" are dropped. A
        // null id throws NullPointerException.
        return tenantId -> !tenantId.startsWith(TENANT) &&
                           !tenantId.equals(MT_LIB_TENANT) &&
                           !tenantId.equals(DUMMY) &&
                           !tenantId.equals(META) &&
                           !tenantId.startsWith(MT_LIB_TENANT_PREFIX) &&
                           !tenantId.toLowerCase(Locale.US).endsWith(MIGRATED) &&
                           !tenantId.toLowerCase(Locale.US).equals(SIDECAR_TENANT);
    }

    static Predicate<String> externalTenants() {
        // Applies exactly the realTenants rule.
        return  realTenants();
    }
}
