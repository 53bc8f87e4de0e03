package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.Locale;
import java.util.Map;

/** How a MAB team the server names is shown: its name, and its colour as text colour. */
final class MabTeamDisplay {
    /** The sixteen team colours, by the names the server uses for them. */
    private static final Map<String, Integer> NAMED_COLORS = Map.ofEntries(
        Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA),
        Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
        Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
        Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA),
        Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
        Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
        Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF),
        Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    private MabTeamDisplay() {
    }

    /** The team's name, or the fallback when the server sent none. */
    static String name(String teamName, String fallback) {
        return teamName == null || teamName.isBlank() ? fallback : teamName.strip();
    }

    /** The team's colour ("#RRGGBB" or a colour name such as "dark_red") as opaque ARGB; else the fallback. */
    static int color(String teamColor, int fallback) {
        if (teamColor == null || teamColor.isBlank()) return fallback;
        String value = teamColor.strip().toLowerCase(Locale.ROOT);
        if (value.startsWith("#") && value.length() == 7) {
            try {
                return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        Integer rgb = NAMED_COLORS.get(value);
        return rgb == null ? fallback : 0xFF000000 | rgb;
    }
}
