/*
 * Draws a tile with a centred item icon above a title of at most two lines, and runs one action
 * when activated while active. The selected flag is fixed at construction. Narration uses the
 * separate narration component passed in as the message, while the title is only drawn.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.NonNull;

public final class MvceItemTileButton extends AbstractButton {

  private final Font font;
  private final Component title;
  private final ItemStack icon;
  private final boolean selected;
  private final Runnable onPress;

  MvceItemTileButton(
      final int x,
      final int y,
      final int width,
      final int height,
      final Font font,
      final Component title,
      final Component narration,
      final ItemStack icon,
      final boolean selected,
      final Runnable onPress) {
    super(x, y, width, height, narration);
    this.font = font;
    this.title = title;
    this.icon = icon.copy();
    this.selected = selected;
    this.onPress = onPress;
  }

  @Override
  public void onPress(final @NonNull InputWithModifiers input) {
    if (active) {
      onPress.run();
    }
  }

  @Override
  protected void extractContents(
      final @NonNull GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    final boolean highlighted = active && isHoveredOrFocused();
    // Border priority is disabled, then hover, then selected, then default. Because highlighted
    // requires active, a disabled tile never gets the hover background.
    final int border =
        !active
            ? MvceTheme.DISABLED
            : highlighted ? MvceTheme.BORDER_HOVER : selected ? MvceTheme.PRIMARY : MvceTheme.BORDER;
    final int background =
        highlighted
            ? MvceTheme.SURFACE_HOVER
            : selected ? MvceTheme.PANEL_SELECTED : MvceTheme.PANEL_BACKGROUND;

    graphics.fill(getX(), getY(), getRight(), getBottom(), border);
    graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, background);
    // A two-pixel strip across the top inside the border marks a selected tile, drawn in the
    // disabled colour when inactive.
    if (selected) {
      graphics.fill(
          getX() + 1, getY() + 1, getRight() - 1, getY() + 3,
          active ? MvceTheme.PRIMARY : MvceTheme.DISABLED);
    }

    // Tiles at least 64 pixels tall get a 32-pixel icon, made by scaling the 16-pixel item draw by
    // 2.
    final int iconSize = getHeight() >= 64 ? 32 : 16;
    final Matrix3x2fStack pose = graphics.pose();
    pose.pushMatrix();
    // The finally block pops the matrix even if drawing the item throws, so later draws are not
    // left offset or scaled.
    try {
      // Float division centres the icon horizontally; the icon sits 6 pixels below the top.
      pose.translate(getX() + (getWidth() - iconSize) / 2f, getY() + 6f);
      pose.scale(iconSize / 16f, iconSize / 16f);
      graphics.item(icon, 0, 0);
    } finally {
      pose.popMatrix();
    }

    final int textY = getY() + iconSize + 10;
    final int textWidth = Math.max(1, getWidth() - 16);
    final int availableHeight = getBottom() - 5 - textY;
    // Example: height 64 with a 32-pixel icon gives textY = y + 42 and 64 - 5 - 42 = 17 free
    // pixels, so with lineHeight 9 only one line fits; the count is always clamped to 1 or 2.
    final int maxLines = Math.clamp(availableHeight / font.lineHeight, 1, 2);
    final List<FormattedText> lines = font.splitIgnoringLanguage(title, textWidth);
    final int titleColor = active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED;
    for (int line = 0; line < Math.min(maxLines, lines.size()); line++) {
      String visible = lines.get(line).getString();
      // The last visible line gets an ellipsis when wrapping produced more lines than fit.
      if (line == maxLines - 1 && lines.size() > maxLines) {
        visible = font.plainSubstrByWidth(visible, Math.max(0, textWidth - font.width("…"))) + "…";
      }
      // Each line is centred on its own width.
      graphics.text(
          font,
          visible,
          getX() + (getWidth() - font.width(visible)) / 2,
          textY + line * font.lineHeight,
          titleColor);
    }
  }

  @Override
  protected void updateWidgetNarration(final @NonNull NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }
}
