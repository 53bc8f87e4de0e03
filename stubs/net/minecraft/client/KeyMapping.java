// Stand-in for Minecraft's KeyMapping: a named, rebindable key with a category; presses of its key
// are counted as clicks until consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    protected InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int value, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(value);
        this.key = defaultKey;
        this.category = category;
        ALL.add(this);
    }

    /** A press of a bound key or button, as the game's keyboard and mouse handlers report it. */
    public static void click(InputConstants.Key key) {
        // This stub checks each mapping's current key, so setKey takes effect at once; the game
        // finds mappings through a lookup that resetMapping rebuilds.
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /**
     * This stub zeroes every click count, whereas the game's resetMapping rebuilds its
     * key-to-mapping lookup and leaves click counts alone.
     */
    public static void resetMapping() {
        ALL.forEach(mapping -> mapping.clickCount = 0);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public boolean isDefault() { return key.equals(defaultKey); }
    public String saveString() { return key.getName(); }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
