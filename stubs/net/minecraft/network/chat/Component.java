// Stand-in for Minecraft's Component: chat and GUI text, literal or looked up by translation key
// in the mod's assets/mvce/lang/en_us.json, as the game's language loader does.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(Language.has(key) ? null : fallback, key, args);
    }

    MutableComponent copy();
}
