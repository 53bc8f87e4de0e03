// Stand-in for the game's language table: English texts read from assets/mvce/lang/en_us.json, and the
// game's own search hint.
package net.minecraft.network.chat;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

final class Language {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        // The one text of the game's own that the mod shows.
        TEXTS.put("gui.selectWorld.search", "Search...");
        var stream = Language.class.getResourceAsStream("/assets/mvce/lang/en_us.json");
        if (stream != null) {
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(entry -> TEXTS.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (Exception e) {
                throw new IllegalStateException("Bad language file", e);
            }
        }
    }

    private Language() {}

    static boolean has(String key) {
        return TEXTS.containsKey(key);
    }

    static String get(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
