/*
 * Renders a configurable clickable row in one of two looks, a flat tab or a bordered button, and
 * hands activation to one of up to three callbacks. Chained setters change the instance after
 * construction and return it. Each frame, extractContents reads that state and the selected
 * supplier to pick colours and layout. Activation goes through onPress: mouse button 3 runs the
 * secondary action, then shift runs the shift action, and otherwise the primary action runs. A
 * leading label switches to a two-column layout; otherwise an optional sprite or item icon is
 * centred together with the shortened message.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class MvceButton extends AbstractButton {

  /**
   * Sprite icons are drawn at this square size; item icons are always laid out at 16 instead.
   */
  private static final int ICON_SIZE = 12;
  /**
   * Space between icon and label, added only when both are present.
   */
  private static final int ICON_TEXT_GAP = 5;

  private final Font font;
  private final Runnable onPress;
  private final boolean tabStyle;
  /**
   * Used only for an unselected tab under the mouse or focus.
   */
  private int tabHoverColor = MvceTheme.TAB_HOVER;
  private Runnable onSecondaryPress;
  private Runnable onShiftPress;
  /**
   * Polled once per frame; by default the button never shows as selected.
   */
  private BooleanSupplier selected = () -> false;
  private @Nullable Identifier icon;
  private ItemStack itemIcon = ItemStack.EMPTY;
  /**
   * Null means plain theme colours; once set, the border and the tinted surfaces derive from its
   * RGB.
   */
  private @Nullable Integer accentColor;
  /**
   * Base alpha for accent-tinted surfaces only; it has no effect without an accent.
   */
  private int surfaceAlpha = 208;
  private boolean silent;
  private boolean iconOnly;
  private @Nullable Component leadingLabel;
  /**
   * Requested label column width; at draw time it is capped to half the inner width.
   */
  private int leadingWidth;

  MvceButton(
      final int x,
      final int y,
      final int width,
      final int height,
      final Font font,
      final Component message,
      final Runnable onPress,
      final boolean tabStyle) {
    super(x, y, width, height, message);
    this.font = font;
    this.onPress = onPress;
    this.tabStyle = tabStyle;
  }

  public MvceButton selectedWhen(final BooleanSupplier selected) {
    this.selected = selected;
    return this;
  }

  public MvceButton withoutClickSound() {
    silent = true;
    return this;
  }

  // Draws the label in a left column of the given width and the message to its right.
  public MvceButton withLeadingLabel(final Component label, final int width) {
    leadingLabel = label;
    leadingWidth = width;
    return this;
  }

  @Override
  protected MutableComponent createNarrationMessage() {
    // Include the label in the accessible meaning, not just the visual row.
    if (leadingLabel == null) {
      return super.createNarrationMessage();
    }
    return wrapDefaultNarrationMessage(leadingLabel.copy().append(": ").append(getMessage()));
  }

  @Override
  public void playDownSound(final @NonNull SoundManager soundManager) {
    if (!silent) {
      super.playDownSound(soundManager);
    }
  }

  public MvceButton withIcon(final Identifier sprite) {
    icon = sprite;
    // Clearing the item icon means the later of withIcon and withItemIcon decides which icon is
    // drawn.
    itemIcon = ItemStack.EMPTY;
    return this;
  }

  public MvceButton withItemIcon(final ItemStack stack) {
    // A null stack becomes EMPTY, which rendering treats as no item icon; the sprite icon is
    // cleared as well.
    itemIcon = stack == null ? ItemStack.EMPTY : stack.copy();
    icon = null;
    return this;
  }

  public MvceButton iconOnly() {
    // Drops the label from layout, so the icon is centred alone with no gap; narration still uses
    // the message.
    iconOnly = true;
    return this;
  }

  public MvceButton withAccent(final int argb) {
    accentColor = argb;
    return this;
  }

  public MvceButton withTabHoverColor(final int argb) {
    tabHoverColor = argb;
    return this;
  }

  public MvceButton withSurfaceAlpha(final int alpha) {
    // Keeps the value inside the alpha byte, e.g. 300 becomes 255.
    surfaceAlpha = Math.clamp(alpha, 0, 255);
    return this;
  }

  public MvceButton withSecondaryPress(final Runnable onSecondaryPress) {
    this.onSecondaryPress = onSecondaryPress;
    return this;
  }

  // Shift-activation runs this instead of the primary action.
  public MvceButton withShiftPress(final Runnable onShiftPress) {
    this.onShiftPress = onShiftPress;
    return this;
  }

  // AbstractButton routes clicks and keyboard activation through this single hook.
  @Override
  public void onPress(final @NonNull InputWithModifiers input) {
    // A disabled button runs none of its actions.
    if (!active) {
      return;
    }
    // Mouse button 3 runs the secondary action instead of the primary one.
    if (onSecondaryPress != null
        && input instanceof MouseButtonEvent mouse
        && mouse.button() == 3) {
      onSecondaryPress.run();
      return;
    }
    // This check follows the button-3 check, so button 3 with shift held still runs the secondary
    // action.
    if (onShiftPress != null && input.hasShiftDown()) {
      onShiftPress.run();
      return;
    }
    onPress.run();
  }

  @Override
  protected boolean isValidClickButton(final @NonNull MouseButtonInfo buttonInfo) {
    // Admits button 3 only when a secondary action exists, so a mouse click can reach the button-3
    // branch in onPress.
    return super.isValidClickButton(buttonInfo)
        || (onSecondaryPress != null && buttonInfo.button() == 3);
  }

  @Override
  protected void extractContents(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    final boolean isSelected = selected.getAsBoolean();
    // A disabled button never highlights, even under the mouse.
    final boolean highlighted = active && isHoveredOrFocused();

    if (tabStyle) {
      // Tabs stay flat; only hover and selection fill the background.
      final int backgroundColor =
          isSelected
              ? accentColor == null ? MvceTheme.TAB_SELECTED : selectedSurface()
              : highlighted ? tabHoverColor : 0x00000000;
      // Skips the fill when the alpha byte is zero, e.g. an idle unselected tab with 0x00000000.
      if (backgroundColor >>> 24 != 0) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), backgroundColor);
      }
    } else {
      // Regular buttons draw a one-pixel border around a tinted surface.
      final int borderColor;
      final int backgroundColor;
      // Branch order sets priority: disabled, then hover, then selected, so a hovered selected
      // button shows hover colours.
      if (!active) {
        borderColor = MvceTheme.DISABLED;
        backgroundColor = MvceTheme.SURFACE;
      } else if (highlighted) {
        borderColor = accent(208, MvceTheme.BORDER_HOVER);
        backgroundColor = tintedSurface(0.30F);
      } else if (isSelected) {
        borderColor = MvceTheme.PRIMARY;
        backgroundColor = selectedSurface();
      } else {
        borderColor = accent(144, MvceTheme.BORDER);
        backgroundColor = tintedSurface(0.17F);
      }
      // The full-rectangle fill followed by the fill inset by one leaves a one-pixel border ring.
      graphics.fill(getX(), getY(), getRight(), getBottom(), borderColor);
      graphics.fill(
          getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, backgroundColor);
    }

    // Drawn after the background so the two-pixel bottom indicator stays visible over the selected
    // fill.
    if (tabStyle && isSelected) {
      graphics.fill(getX() + 1, getBottom() - 2, getRight() - 1, getBottom(), MvceTheme.TAB_INDICATOR);
    }

    if (leadingLabel != null) {
      final int padding = 8;
      // Example: width 200 gives (200 - 16) / 2 = 92, so a leadingWidth of 120 becomes 92;
      // negative values become 0.
      final int columnWidth =
          Math.clamp(leadingWidth, 0, Math.max(0, (getWidth() - padding * 2) / 2));
      final int textY = getY() + (getHeight() - font.lineHeight) / 2;
      final int labelX = getX() + padding;

      // The label gets columnWidth minus padding, which leaves 8 pixels before the divider.
      graphics.text(
          font,
          fit(leadingLabel.getString(), columnWidth - padding),
          labelX,
          textY,
          active ? MvceTheme.TEXT_SECONDARY : MvceTheme.TEXT_DISABLED);
      // A one-pixel vertical divider at the column edge, inset 4 pixels from the top and bottom.
      graphics.fill(
          labelX + columnWidth,
          getY() + 4,
          labelX + columnWidth + 1,
          getBottom() - 4,
          MvceTheme.DIVIDER);

      // The value starts 8 pixels right of the divider and ends 8 pixels before the right edge.
      final int valueX = labelX + columnWidth + padding;
      final int valueWidth = getRight() - padding - valueX;
      graphics.text(
          font,
          fit(getMessage().getString(), valueWidth),
          valueX,
          textY,
          active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED);
      // Leading-label mode returns here, so icons are never drawn in this layout.
      return;
    }

    final int renderedIconSize = itemIcon.isEmpty() ? ICON_SIZE : 16;
    final boolean hasIcon = icon != null || !itemIcon.isEmpty();
    final String rawLabel = iconOnly ? "" : getMessage().getString();
    final boolean hasLabel = !rawLabel.isEmpty();
    final int iconWidth = hasIcon ? renderedIconSize + (hasLabel ? ICON_TEXT_GAP : 0) : 0;
    // Keeps 8 pixels of margin on each side. Example: width 100 with a sprite and a label gives
    // iconWidth 17, so the label gets up to 67 pixels.
    final String label = fit(rawLabel, getWidth() - 16 - iconWidth);
    final int textColor = active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED;
    final int contentWidth = iconWidth + font.width(label);
    // Centres icon and text as one group. Example: width 100 and contentWidth 57 give contentX =
    // getX() + 21.
    final int contentX = getX() + (getWidth() - contentWidth) / 2;
    final int centerY = getY() + getHeight() / 2;
    // With an icon, the text sits on the icon's midline. Example: height 20 and lineHeight 9 give
    // y + 6, while the no-icon formula gives y + 5.
    final int textY = hasIcon ? centerY - font.lineHeight / 2 : getY() + (getHeight() - font.lineHeight) / 2;
    if (icon != null) {
      // A disabled button draws its sprite at 0.45 opacity.
      graphics.blitSprite(
          RenderPipelines.GUI_TEXTURED,
          icon,
          contentX,
          centerY - ICON_SIZE / 2,
          ICON_SIZE,
          ICON_SIZE,
          active ? 1.0F : 0.45F);
    } else if (!itemIcon.isEmpty()) {
      // Item icons are centred vertically on the 16-pixel size.
      graphics.item(itemIcon, contentX, centerY - renderedIconSize / 2);
    }
    graphics.text(font, label, contentX + iconWidth, textY, textColor);
  }

  @Override
  protected void updateWidgetNarration(final @NonNull NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }

  /**
   * Returns the text unchanged if it fits. It returns empty when the width is not positive or the
   * ellipsis alone does not fit. Otherwise it returns the widest prefix that leaves room for the
   * ellipsis, followed by the ellipsis.
   */
  private String fit(final String value, final int width) {
    if (value.isEmpty() || width <= 0) {
      return "";
    }
    if (font.width(value) <= width) {
      return value;
    }

    final String ellipsis = "…";
    if (font.width(ellipsis) > width) {
      return "";
    }
    return font.plainSubstrByWidth(value, Math.max(0, width - font.width(ellipsis))) + ellipsis;
  }

  // Applies the given alpha to the accent colour, or returns the fallback when no accent is set.
  private int accent(final int alpha, final int fallback) {
    // Example: accent 0xFF3366AA with alpha 144 gives 0x903366AA.
    return accentColor == null ? fallback : (alpha << 24) | (accentColor & 0x00FFFFFF);
  }

  /**
   * Blends each channel from a fixed dark base toward the accent. Without an accent, amounts above
   * 0.20 (hover 0.30, selected 0.42) map to the hover surface and lower ones to the plain surface.
   */
  private int tintedSurface(final float amount) {
    if (accentColor == null) {
      return amount > 0.20F ? MvceTheme.SURFACE_HOVER : MvceTheme.SURFACE;
    }
    final int base = 0x161A28;
    // Example: base red 0x16 = 22 and accent red 255 at amount 0.30 give 22 + 233 × 0.30 = 91.9,
    // which rounds to 92.
    final int red = blend(base >> 16 & 0xFF, accentColor >> 16 & 0xFF, amount);
    final int green = blend(base >> 8 & 0xFF, accentColor >> 8 & 0xFF, amount);
    final int blue = blend(base & 0xFF, accentColor & 0xFF, amount);
    // Stronger tints get 24 more alpha, capped at 255; the default 208 becomes 232.
    final int alpha = Math.min(255, surfaceAlpha + (amount > 0.20F ? 24 : 0));
    return alpha << 24 | red << 16 | green << 8 | blue;
  }

  // Selected fill: a stronger tint of the accent when one is set.
  private int selectedSurface() {
    return accentColor == null ? MvceTheme.PANEL_SELECTED : tintedSurface(0.42F);
  }

  private static int blend(final int base, final int tint, final float amount) {
    return Math.clamp(Math.round(base + (tint - base) * amount), 0, 255);
  }

}
