/*
 * Loads the "sections" object of the gbsettings.json asset on the first lookup and keeps it for
 * the life of the process. Each getter looks up one section by id and reads one key from it.
 * Missing sections and keys fall back to an empty object, so getters give false or null instead of
 * throwing. The first call needs GBApplication to have been created, because the asset is read
 * through its context.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read once from the asset gbsettings.json: its "sections" by id.
 */
public final class Settings {

    private static final String FILE = "gbsettings.json";

    /**
     * Null until the first successful getSection; after that it never changes.
     */
    private static JSONObject sSections;

    private Settings() {
    }

    /**
     * Whether the section turns the notification player off.
     */
    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    /**
     * The section's type, or null for an absent section or another type.
     */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // optString gives "" for a missing key, which matches no constant; case is ignored, so
        // "live" and "LIVE" both give LIVE.
        String type = getSection(sectionId).optString("type");
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            if (moduleType.name().equalsIgnoreCase(type)) {
                return moduleType;
            }
        }
        return null;
    }

    /**
     * Whether stopping a live section drops what the player buffered.
     */
    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }

    /**
     * Synchronized, so that concurrent first calls read the file only once.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(FILE)) {
                // The \A delimiter makes next() return the whole stream as one token.
                sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // A missing file, malformed JSON or an absent "sections" object fails with an
                // unchecked exception; sSections stays null, so the next call tries again.
                throw new IllegalStateException("Cannot read " + FILE, e);
            }
        }
        JSONObject section = sectionId == null ? null : sSections.optJSONObject(sectionId);
        // A null id or an absent section gives a new empty object, whose opt reads give false or
        // "".
        return section == null ? new JSONObject() : section;
    }
}
