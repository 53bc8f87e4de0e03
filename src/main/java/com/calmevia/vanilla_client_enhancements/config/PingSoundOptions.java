/*
 * Holds the volume, pitch and pitch variation of a ping sound, clamped into range on construction.
 * It is read from and written to JSON and used to sample a random pitch around the base value.
 */
package com.calmevia.vanilla_client_enhancements.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public record PingSoundOptions(float volume, float pitch, float variation) {
    public PingSoundOptions {
        // A non-finite value takes the fallback. Any other value is clamped: volume to [0,1],
        // pitch to [0.5,2], variation to [0,0.5].
        volume = bounded(volume, 1f, 0f, 1f);
        pitch = bounded(pitch, 1f, 0.5f, 2f);
        variation = bounded(variation, 0f, 0f, 0.5f);
    }

    public static PingSoundOptions defaults(boolean retractSound) {
        // The retract sound is quieter, lower and has no variation.
        return retractSound
                ? new PingSoundOptions(0.65f, 0.7f, 0f)
                : new PingSoundOptions(1f, 1.5f, 0.15f);
    }

    public float sampledPitch(float unitRandom) {
        // With pitch 1.5 and variation 0.15 the range is 1.35 to 1.65. With pitch 1.9 and
        // variation 0.3 the upper bound is capped at 2.
        float lower = Math.max(0.5f, pitch - variation);
        float upper = Math.min(2f, pitch + variation);
        return lower + (upper - lower)
                * bounded(unitRandom, 0.5f, 0f, 1f);
    }

    static PingSoundOptions read(JsonElement element, boolean retractSound) {
        PingSoundOptions defaults = defaults(retractSound);
        // A non-object value gives the full defaults. Otherwise each key falls back to its default
        // on its own.
        if (element == null || !element.isJsonObject()) return defaults;
        JsonObject json = element.getAsJsonObject();
        return new PingSoundOptions(
                number(json, "volume", defaults.volume),
                number(json, "pitch", defaults.pitch),
                number(json, "variation", defaults.variation)
        );
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("volume", volume);
        json.addProperty("pitch", pitch);
        json.addProperty("variation", variation);
        return json;
    }

    private static float number(JsonObject json, String key, float fallback) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) return fallback;
        // A number too large for a float becomes infinite and takes the fallback. The constructor
        // still clamps finite values.
        float value = element.getAsFloat();
        return Float.isFinite(value) ? value : fallback;
    }

    private static float bounded(float value, float fallback,
                                 float min, float max) {
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
