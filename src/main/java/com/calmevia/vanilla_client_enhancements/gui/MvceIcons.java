package com.calmevia.vanilla_client_enhancements.gui;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MvceIcons {

  private MvceIcons() {}

  // A compass stack drawn with the mod's spinning compass item model.
  public static ItemStack spinningCompass() {
    final var icon = Items.COMPASS.getDefaultInstance();
    icon.set(
        DataComponents.ITEM_MODEL,
        Identifier.fromNamespaceAndPath("mvce", "gui_spinning_compass"));
    return icon;
  }
}
