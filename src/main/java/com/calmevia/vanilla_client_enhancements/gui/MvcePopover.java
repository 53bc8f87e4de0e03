/*
 * Draws a non-interactive panel at a fixed rectangle: a drop shadow, a one-pixel border, a dark
 * translucent body, a two-colour accent strip along the top, and a title. Position and size are
 * set at construction, and the mouse and tick arguments are not used.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public final class MvcePopover implements Renderable {

  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private final Font font;
  private final Component title;

  MvcePopover(
      final int x,
      final int y,
      final int width,
      final int height,
      final Font font,
      final Component title) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.font = font;
    this.title = title;
  }

  @Override
  public void extractRenderState(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    // Translucent shadow slightly wider than the panel and offset downwards.
    graphics.fill(
        x - 4,
        y + 4,
        x + width + 4,
        y + height + 5,
        0x90000000);
    // The border fill followed by the body fill inset by one leaves a one-pixel ring in the border
    // colour.
    graphics.fill(x, y, x + width, y + height, 0xA09D7BFF);
    graphics.fill(
        x + 1, y + 1, x + width - 1, y + height - 1, 0xDC111522);
    // The two-pixel top strip splits at the horizontal midpoint: primary colour on the left,
    // secondary on the right.
    final int accentEdge = x + width / 2;
    graphics.fill(x + 1, y + 1, accentEdge, y + 3, MvceTheme.PRIMARY);
    graphics.fill(accentEdge, y + 1, x + width - 1, y + 3, MvceTheme.SECONDARY);
    // The title sits 8 pixels in and 7 pixels down, below the accent strip.
    graphics.text(font, title, x + 8, y + 7, MvceTheme.TEXT_SECONDARY);
  }
}
