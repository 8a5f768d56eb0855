/*
 * Holds constants only; the private constructor stops anyone from making an instance.
 */
package com.obvizo.v2;

/**
 * Constants shared across the app.
 */
public final class CommonConstants {

    /** The scheme of the app's own links, such as the notification's deep link. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";

    private CommonConstants() {
    }
}
