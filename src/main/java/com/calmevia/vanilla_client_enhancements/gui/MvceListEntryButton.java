/*
 * Draws a list row with a title line, a details line or wrapped details block, an optional item
 * icon and an optional accent stripe, and runs one action while active. The optional parts are set
 * after construction through chained setters, and rendering reads them every frame. The narration
 * component passed to the constructor becomes the button message, separate from the drawn title
 * and details.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class MvceListEntryButton extends AbstractButton {

  private final Component title;
  private final Component details;
  private final Runnable onPress;
  private final Font font;
  private ItemStack icon = ItemStack.EMPTY;
  private @Nullable Integer accent;
  /**
   * False draws the details as one shortened line; true wraps them over as many lines as the
   * height allows.
   */
  private boolean wrappedDetails;

  // Optional item drawn left of the text; the text shifts right to make room.
  public MvceListEntryButton withItemIcon(final ItemStack icon) {
    this.icon = icon.copy();
    return this;
  }

  /**
   * Only the RGB is used; at draw time the alpha is replaced with 0x90.
   */
  public MvceListEntryButton withAccent(final int argb) {
    accent = argb;
    return this;
  }

  public MvceListEntryButton withWrappedDetails() {
    wrappedDetails = true;
    return this;
  }

  MvceListEntryButton(
      final int x,
      final int y,
      final int width,
      final int height,
      final Font font,
      final Component title,
      final Component details,
      final Component narrationTitle,
      final Runnable onPress) {
    super(x, y, width, height, narrationTitle);
    this.title = title;
    this.details = details;
    this.onPress = onPress;
    this.font = font;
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
    // Each fill is skipped when its theme colour has a zero alpha byte, so rows can be drawn
    // without a border or background.
    final int borderColor = highlighted ? MvceTheme.LIST_BORDER_HOVER : MvceTheme.LIST_BORDER;
    final int backgroundColor = highlighted ? MvceTheme.LIST_HOVER : MvceTheme.LIST_BACKGROUND;
    if (borderColor >>> 24 != 0) {
      graphics.fill(getX(), getY(), getRight(), getBottom(), borderColor);
    }
    if (backgroundColor >>> 24 != 0) {
      graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, backgroundColor);
    }

    final int titleColor = active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED;
    final int detailsColor = active ? MvceTheme.TEXT_SECONDARY : MvceTheme.TEXT_DISABLED;
    int x = getX() + 8;
    final int y = getY() + 6;
    // A stripe two pixels wide along the left edge inside the border, inset 3 pixels top and
    // bottom, drawn in the disabled colour when inactive.
    if (accent != null) {
      graphics.fill(
          getX() + 1,
          getY() + 3,
          getX() + 3,
          getBottom() - 3,
          active ? 0x90000000 | (accent & 0x00FFFFFF) : MvceTheme.DISABLED);
    }
    // The icon is drawn at the text start and pushes the text 22 pixels to the right.
    if (!icon.isEmpty()) {
      graphics.item(icon, x, getY() + 7);
      x += 22;
    }
    // Example: width 200 with an icon gives x = getX() + 30 and textWidth = 200 - 8 - 30 = 162.
    final int textWidth = getRight() - 8 - x;
    graphics.text(font, fit(title.getString(), textWidth), x, y, titleColor);
    if (wrappedDetails) {
      // Math.max keeps the wrap width positive when icon and margins use up the row.
      final List<FormattedCharSequence> lines = font.split(details, Math.max(1, textWidth));
      // Counts the lines that fit below the details start at y + 20 with 4 pixels to spare, at
      // least one. Example: height 42 and lineHeight 9 give (42 - 24) / 9 = 2.
      final int maxLines = Math.max(1, (getHeight() - 24) / font.lineHeight);
      for (int line = 0; line < Math.min(lines.size(), maxLines); line++) {
        graphics.text(
            font, lines.get(line), x, getY() + 20 + line * font.lineHeight, detailsColor);
      }
    } else {
      graphics.text(font, fit(details.getString(), textWidth), x, getY() + 20, detailsColor);
    }
  }

  @Override
  protected void updateWidgetNarration(final @NonNull NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }

  /**
   * When the width leaves no room for any character, only the ellipsis is returned.
   */
  private String fit(final String value, final int width) {
    if (font.width(value) <= width) {
      return value;
    }

    final String ellipsis = "…";
    return font.plainSubstrByWidth(value, Math.max(0, width - font.width(ellipsis))) + ellipsis;
  }
}
