/*
 * Paints two fills each frame and ignores the mouse and tick arguments: the full box in the border
 * colour, then the one-pixel inset box over it in the tab bar colour.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;

// The strip behind a row of tabs: a one-pixel border around the tab bar surface.
public final class MvceTabBar implements Renderable {

  private final int x;
  private final int y;
  private final int width;
  private final int height;

  MvceTabBar(final int x, final int y, final int width, final int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public void extractRenderState(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    graphics.fill(x, y, x + width, y + height, MvceTheme.BORDER);
    // Drawn second, so only the outer ring of the first fill stays visible; a 100x20 bar at (0,0)
    // gets its surface from (1,1) to (99,19).
    graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, MvceTheme.TAB_BAR_BACKGROUND);
  }
}
