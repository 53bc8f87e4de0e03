/*
 * Holds the ping indicator switch and the ping and retract sound settings, read from and written
 * to a JSON object. The canonical constructor replaces a null or invalid sound id, and null
 * options, with defaults, so every instance holds valid ids and non-null options. read tolerates
 * missing or wrongly typed keys.
 */
package com.calmevia.vanilla_client_enhancements.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public record PingPreferences(
        boolean indicatorEnabled,
        String pingSound,
        String retractSound,
        PingSoundOptions pingOptions,
        PingSoundOptions retractOptions
) {
    public static final String DEFAULT_PING_SOUND =
            "minecraft:block.end_portal_frame.fill";
    public static final String DEFAULT_RETRACT_SOUND =
            "minecraft:entity.allay.item_taken";

    public PingPreferences {
        pingSound = normalize(pingSound, DEFAULT_PING_SOUND);
        retractSound = normalize(retractSound, DEFAULT_RETRACT_SOUND);
        pingOptions = pingOptions == null ? PingSoundOptions.defaults(false) : pingOptions;
        retractOptions = retractOptions == null ? PingSoundOptions.defaults(true) : retractOptions;
    }

    /**
     * Passing nulls selects the default options for both sounds.
     */
    public PingPreferences(boolean indicatorEnabled, String pingSound, String retractSound) {
        this(indicatorEnabled, pingSound, retractSound, null, null);
    }

    public static PingPreferences defaults() {
        return new PingPreferences(
                true, DEFAULT_PING_SOUND, DEFAULT_RETRACT_SOUND);
    }

    public static PingPreferences read(JsonObject json) {
        JsonElement enabledValue = json.get("pingIndicatorEnabled");
        // Enabled unless the value is a JSON boolean false. A missing or non-boolean value counts
        // as true.
        boolean enabled = enabledValue == null || !enabledValue.isJsonPrimitive()
                || !enabledValue.getAsJsonPrimitive().isBoolean()
                || enabledValue.getAsBoolean();
        return new PingPreferences(
                enabled,
                string(json.get("pingSound")),
                string(json.get("pingRetractSound")),
                PingSoundOptions.read(json.get("pingSoundOptions"), false),
                PingSoundOptions.read(json.get("pingRetractSoundOptions"), true)
        );
    }

    /**
     * Writes the normalized values back under the same keys that read uses, replacing any existing
     * ones.
     */
    public void writeTo(JsonObject json) {
        json.addProperty("pingIndicatorEnabled", indicatorEnabled);
        json.addProperty("pingSound", pingSound);
        json.addProperty("pingRetractSound", retractSound);
        json.add("pingSoundOptions", pingOptions.toJson());
        json.add("pingRetractSoundOptions", retractOptions.toJson());
    }

    private static String string(JsonElement element) {
        // A missing or non-string value becomes null, which the constructor replaces with the
        // default sound.
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    private static String normalize(String id, String fallback) {
        if (id == null || id.isBlank() || id.length() > 256) return fallback;
        // "block.bell" becomes "minecraft:block.bell". "Foo:bar" fails on the uppercase letter,
        // and "a:b:c" fails because the path cannot contain a colon, so both fall back.
        String normalized = id.contains(":") ? id : "minecraft:" + id;
        return normalized.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                ? normalized : fallback;
    }
}
