/*
 * Chooses the sound a ping plays and supports a sound picker. resolve reads the configured id for
 * the retracted or normal case, keeps it only when the client sound manager knows it, and
 * otherwise falls back to defaultId. Category.of sorts ids by their first path segment. matching
 * combines that category with a text query to filter ids, and displayName and sourceName turn ids
 * into readable labels.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

final class PingSounds {
    private PingSounds() {
    }

    enum Category {
        ALL,
        BLOCK,
        ENTITY,
        ITEM,
        AMBIENT,
        WEATHER,
        MUSIC,
        UI,
        OTHER;

        String translationKey() {
            return "screen.mvce.sound_picker.category." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * MUSIC and WEATHER are never offered: selectableValues omits them, and matching drops ids
         * in these categories even when ALL is chosen.
         */
        boolean selectable() {
            return this != MUSIC && this != WEATHER;
        }

        static List<Category> selectableValues() {
            return Arrays.stream(values()).filter(Category::selectable).toList();
        }

        /**
         * Drops the namespace when present; with no colon, indexOf gives -1, so the whole id is
         * kept. It then switches on the text before the first dot or slash, so
         * minecraft:block.stone.break gives BLOCK, records/cat gives MUSIC, and an unknown or
         * empty root gives OTHER.
         */
        static Category of(String id) {
            var path = id.substring(id.indexOf(':') + 1);
            var root = path.split("[./]", 2)[0];
            return switch (root) {
                case "block" -> BLOCK;
                case "entity" -> ENTITY;
                case "item" -> ITEM;
                case "ambient" -> AMBIENT;
                case "weather" -> WEATHER;
                case "music", "record", "records", "music_disc" -> MUSIC;
                case "ui" -> UI;
                default -> OTHER;
            };
        }
    }

    static String defaultId(boolean retracted) {
        return retracted
                ? "minecraft:entity.allay.item_taken"
                : "minecraft:block.end_portal_frame.fill";
    }

    static String resolveId(String configured, String fallback, Predicate<String> available) {
        return available.test(configured) ? configured : fallback;
    }

    /**
     * The configured id counts as available only when the sound manager returns a sound event for
     * it; otherwise the default for the same retracted state is played.
     */
    static SoundEvent resolve(Minecraft client, boolean retracted) {
        var id = resolveId(
                ClientConfig.pingSound(retracted),
                defaultId(retracted),
                value -> client.getSoundManager().getSoundEvent(Identifier.parse(value)) != null
        );
        return SoundEvent.createVariableRangeEvent(Identifier.parse(id));
    }

    /**
     * A blank query matches every id, since contains on an empty string is true; duplicates are
     * removed and the results are sorted alphabetically.
     */
    static List<String> matching(Collection<String> ids, String query, Category category) {
        var needle = query.strip()
                .toLowerCase(Locale.ROOT);

        return ids.stream()
                .distinct()
                .filter(id -> Category.of(id).selectable())
                .filter(id -> category == Category.ALL || Category.of(id) == category)
                .filter(id -> id.toLowerCase(Locale.ROOT).contains(needle))
                .sorted()
                .toList();
    }

    /**
     * For a known category the first segment is dropped, so minecraft:block.note_block.bell
     * becomes Note Block → Bell; OTHER ids keep every segment.
     */
    static String displayName(String id) {
        var path = id.substring(id.indexOf(':') + 1);
        if (Category.of(id) != Category.OTHER) {
            var parts = path.split("[./]", 2);
            if (parts.length > 1) {
                path = parts[1];
            }
        }

        return Arrays.stream(path.split("[./]"))
                .map(PingSounds::readableWords)
                .collect(Collectors.joining(" → "));
    }

    static String sourceName(String id, Function<String, String> modName) {
        // An id without a colon counts as vanilla. A null or blank mod name falls back to the
        // namespace made readable, such as my_mod to My Mod.
        var namespace = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft";
        if (namespace.equals("minecraft")) return "Minecraft";
        var name = modName.apply(namespace);
        return name == null || name.isBlank() ? readableWords(namespace) : name;
    }

    /**
     * Splits on runs of underscores, whitespace, dots and hyphens, and capitalises only the first
     * letter of each part.
     */
    private static String readableWords(String text) {
        return Arrays.stream(text.split("[_\\s.-]+"))
                .filter(part -> !part.isEmpty())
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                .collect(Collectors.joining(" "));
    }
}
