/*
 * Draws a flat tab with a label on the left and a live count on the right, and runs one action
 * when activated while active. The count and selected suppliers are read every frame and again on
 * each narration update, so the tab follows outside state without being rebuilt. When selected,
 * the tab gets the selected fill, a two-pixel underline and a count drawn in the accent colour.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

public final class MvceCountTabButton extends AbstractButton {

  private final Font font;
  private final Component label;
  private final IntSupplier count;
  private final BooleanSupplier selected;
  private final Runnable onPress;
  /**
   * Used as given, alpha included, for the selected underline and the selected count text.
   */
  private final int accent;

  MvceCountTabButton(
      final int x,
      final int y,
      final int width,
      final int height,
      final Font font,
      final Component label,
      final IntSupplier count,
      final int accent,
      final BooleanSupplier selected,
      final Runnable onPress) {
    super(x, y, width, height, label);
    this.font = font;
    this.label = label;
    this.count = count;
    this.accent = accent;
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
    final boolean chosen = selected.getAsBoolean();
    final boolean highlighted = active && isHoveredOrFocused();
    final int background =
        chosen ? MvceTheme.TAB_SELECTED : highlighted ? MvceTheme.TAB_HOVER : 0x00000000;
    // Skips the fill when the alpha byte is zero, so an idle tab draws no background.
    if (background >>> 24 != 0) {
      graphics.fill(getX(), getY(), getRight(), getBottom(), background);
    }
    if (chosen) {
      graphics.fill(getX() + 1, getBottom() - 2, getRight() - 1, getBottom(), accent);
    }

    // Negative counts are shown as 0.
    final String countText = Integer.toString(Math.max(0, count.getAsInt()));
    final int countWidth = font.width(countText);
    // Example: a tab 80 wide at x 0 with count "12" 11 pixels wide gives countX 63 and a label
    // width of 63 - 6 - 5 = 52.
    final int countX = getRight() - countWidth - 6;
    final int labelX = getX() + 6;
    final int labelWidth = Math.max(0, countX - labelX - 5);
    graphics.text(
        font,
        fit(label.getString(), labelWidth),
        labelX,
        getY() + (getHeight() - font.lineHeight) / 2,
        active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED);
    // Count colour: disabled when inactive, accent when selected, secondary otherwise.
    graphics.text(
        font,
        countText,
        countX,
        getY() + (getHeight() - font.lineHeight) / 2,
        active ? chosen ? accent : MvceTheme.TEXT_SECONDARY : MvceTheme.TEXT_DISABLED);
  }

  @Override
  protected void updateWidgetNarration(final @NonNull NarrationElementOutput output) {
    // Rebuilds the message so narration reads "label: count" with the same clamp; the drawn label
    // comes from the label field, not the message.
    setMessage(Component.literal(label.getString() + ": " + Math.max(0, count.getAsInt())));
    defaultButtonNarrationText(output);
  }

  /**
   * When the width leaves no room for any character, only the ellipsis is returned.
   */
  private String fit(final String value, final int width) {
    if (font.width(value) <= width) {
      return value;
    }
    return font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
  }
}
