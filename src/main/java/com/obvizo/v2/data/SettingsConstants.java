/*
 * Holds the enum that Settings matches a section's "type" against, ignoring case.
 */
package com.obvizo.v2.data;

/**
 * Values found in the app's settings.
 */
public final class SettingsConstants {

    private SettingsConstants() {
    }

    /**
     * The type of a section, the settings' "type" written in lower case.
     */
    public enum ModuleType {
        LIVE
    }
}
