// Stand-in for Minecraft's BuiltInRegistries: the item and sound registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();

    private BuiltInRegistries() {}

    /** Registers the game's own items and sounds, as the game does when it starts (reading a field loads each class). */
    public static void bootStrap() {
        if (Items.AIR == null || SoundEvents.UI_BUTTON_CLICK == null) throw new IllegalStateException("Registries not filled");
    }
}
