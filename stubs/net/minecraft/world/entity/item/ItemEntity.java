// Stand-in for Minecraft's ItemEntity: an item stack lying in the level (a small box, not pickable).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, x, y, z, 0.25F, 0.25F);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    @Override
    public boolean isPickable() { return false; }
}
