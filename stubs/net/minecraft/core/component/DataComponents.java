// Stand-in for Minecraft's DataComponents: the item data kinds the mod sets.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponents {
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");

    private DataComponents() {}
}
