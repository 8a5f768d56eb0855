/*
 * Holds one static string check.
 */
package com.obvizo.v2.core.common.utils;

/**
 * General helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Whether the string holds more than white space.
     */
    public static boolean isStringValid(String value) {
        // null, "" and "  " give false; " a " gives true.
        return value != null && !value.trim().isEmpty();
    }
}
