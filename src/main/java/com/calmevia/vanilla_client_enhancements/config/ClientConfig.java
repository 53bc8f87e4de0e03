/*
 * Holds the mod's client settings in static fields and moves them to and from one JSON file in the
 * loader's config folder. load() replaces every field from the file, falling back field by field
 * to the defaults, and save() writes every field back, including the ping preferences, which are
 * stored in the same object. Each setter changes only memory, except setChallengeKeyModifiers,
 * which saves at once. Other setters need a later save() to last.
 */
package com.calmevia.vanilla_client_enhancements.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's settings, kept as JSON in the game's config folder. */
public final class ClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfig.class);
    /**
     * Pretty printing only affects how the saved file looks; load() parses either layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "mvce.json";

    private static boolean pingsEnabled = true;
    private static boolean beaconEffectEnabled = true;
    private static boolean soundEnabled = true;
    private static boolean nativeChallengeGuiEnabled = true;
    /**
     * Default used both here and in load() when the stored value is absent or not a JSON number.
     */
    private static int challengeKeyModifiers = 3;
    /**
     * Replaced as a whole by each ping setter rather than changed in place.
     */
    private static PingPreferences ping = PingPreferences.defaults();

    private ClientConfig() {}

    /**
     * Looked up on every load and save, so the current config directory from the loader is always
     * used.
     */
    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /** Reads the config file; a missing or unreadable file leaves every value at its default. */
    public static void load() {
        // Starts empty so that a missing file, unreadable file or non-object JSON all end in the
        // same path: every lookup below misses and takes its default.
        JsonObject json = new JsonObject();
        Path file = path();
        if (Files.isRegularFile(file)) {
            try {
                JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // A top-level array or primitive is ignored here, leaving the empty object and so
                // all defaults.
                if (element.isJsonObject()) json = element.getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read {}, using defaults: {}", file, e.getMessage());
            }
        }
        pingsEnabled = bool(json, "pingsEnabled", true);
        beaconEffectEnabled = bool(json, "beaconEffectEnabled", true);
        // The field soundEnabled is stored under the key "pingSoundEnabled"; save() uses the same
        // key, so the two must stay in step.
        soundEnabled = bool(json, "pingSoundEnabled", true);
        nativeChallengeGuiEnabled = bool(json, "nativeChallengeGuiEnabled", true);
        JsonElement modifiers = json.get("challengeKeyModifiers");
        // Only a JSON number is taken: the string "5" or a boolean falls back to 3.
        challengeKeyModifiers = modifiers != null && modifiers.isJsonPrimitive()
                && modifiers.getAsJsonPrimitive().isNumber() ? modifiers.getAsInt() : 3;
        ping = PingPreferences.read(json);
    }

    /**
     * Failures are logged, not thrown, so callers cannot tell whether the write succeeded. The
     * directory is created first so a first save works on a fresh install.
     */
    public static void save() {
        JsonObject json = new JsonObject();
        json.addProperty("pingsEnabled", pingsEnabled);
        json.addProperty("beaconEffectEnabled", beaconEffectEnabled);
        json.addProperty("pingSoundEnabled", soundEnabled);
        json.addProperty("nativeChallengeGuiEnabled", nativeChallengeGuiEnabled);
        json.addProperty("challengeKeyModifiers", challengeKeyModifiers);
        ping.writeTo(json);
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Could not save {}", file, e);
        }
    }

    public static boolean pingsEnabled() { return pingsEnabled; }
    public static void setPingsEnabled(boolean value) { pingsEnabled = value; }
    public static boolean beaconEffectEnabled() { return beaconEffectEnabled; }
    public static void setBeaconEffectEnabled(boolean value) { beaconEffectEnabled = value; }
    public static boolean soundEnabled() { return soundEnabled; }
    public static void setSoundEnabled(boolean value) { soundEnabled = value; }
    public static boolean nativeChallengeGuiEnabled() { return nativeChallengeGuiEnabled; }
    public static void setNativeChallengeGuiEnabled(boolean value) { nativeChallengeGuiEnabled = value; }

    public static boolean pingIndicatorEnabled() { return ping.indicatorEnabled(); }

    /**
     * Rebuilds the preferences with every other part copied from the current ones, so only the
     * indicator flag changes.
     */
    public static void setPingIndicatorEnabled(boolean value) {
        ping = new PingPreferences(value, ping.pingSound(), ping.retractSound(),
                ping.pingOptions(), ping.retractOptions());
    }

    public static String pingSound(boolean retracted) {
        return retracted ? ping.retractSound() : ping.pingSound();
    }

    public static PingSoundOptions pingSoundOptions(boolean retracted) {
        return retracted ? ping.retractOptions() : ping.pingOptions();
    }

    /**
     * retracted picks which sound and options pair is replaced; the other pair and the indicator
     * flag are carried over unchanged.
     */
    public static void setPingSound(boolean retracted, String id, PingSoundOptions options) {
        ping = retracted
                ? new PingPreferences(ping.indicatorEnabled(), ping.pingSound(), id, ping.pingOptions(), options)
                : new PingPreferences(ping.indicatorEnabled(), id, ping.retractSound(), options, ping.retractOptions());
    }

    public static int challengeKeyModifiers() { return challengeKeyModifiers; }

    /** Called by the challenge key mapping whenever its modifiers change; stored at once. */
    public static void setChallengeKeyModifiers(int modifiers) {
        // Unlike the other setters, this one writes the file straight away, so every change costs
        // one full save.
        challengeKeyModifiers = modifiers;
        save();
    }

    /**
     * Accepts only a real JSON boolean: a string "true" or a number 1 gives the fallback.
     */
    private static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean() : fallback;
    }
}
