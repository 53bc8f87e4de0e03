// Stand-in for blaze3d's InputConstants: keys and mouse buttons as typed values, keyboard keys by
// SDL3 scancode, mouse buttons by SDL3 number (1 left, 2 middle, 3 right, 4 and 5 the side buttons).
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    private InputConstants() {}

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD("key.keyboard"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            // This stub builds a new Key on each call, where the game's class keeps one cached Key
            // per value; being a record, equal values still compare equal.
            return value == -1 ? UNKNOWN : new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }

        public String getName() {
            return value == -1 ? "key.keyboard.unknown" : type.prefix + "." + value;
        }

        public Component getDisplayName() {
            if (value == -1) return Component.literal("Not Bound");
            if (type == Type.MOUSE) return Component.literal("Button " + value);
            String name = switch (value) {
                case 224, 228 -> "Ctrl";
                case 225, 229 -> "Shift";
                case 226, 230 -> "Alt";
                case 227, 231 -> "Meta";
                case 53 -> "`";
                default -> value >= 4 && value <= 29 ? String.valueOf((char) ('A' + value - 4))
                        : value >= 58 && value <= 69 ? "F" + (value - 57) : "Key " + value;
            };
            return Component.literal(name);
        }
    }
}
