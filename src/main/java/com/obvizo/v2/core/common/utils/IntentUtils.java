/*
 * One static helper that adds FLAG_IMMUTABLE to PendingIntent flags.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;

/**
 * Helpers for intents.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * The given PendingIntent flags plus FLAG_IMMUTABLE, which Android requires from API 31.
     */
    public static int getPendingIntentFlags(int flags) {
        // Example: FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; flags that
        // already include it stay the same.
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
