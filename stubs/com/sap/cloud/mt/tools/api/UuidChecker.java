/*
 * Stand-in for the UuidChecker of an outside tools library that is not fetched: tells whether a
 * string is a UUID in its usual text form.
 */
package com.sap.cloud.mt.tools.api;

import java.util.regex.Pattern;

public class UuidChecker {
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private UuidChecker() {
    }

    /** True for five groups of 8, 4, 4, 4 and 12 hex digits joined by hyphens; false for null. */
    public static boolean isUUId(String value) {
        return value != null && UUID.matcher(value).matches();
    }
}
