/*
 * Draws a clickable list row with a white title line and a grey details line, each cut to fit
 * inside 8-pixel side padding and ended with an ellipsis when too long. Pressing the row runs the
 * supplied callback, and narration reads both texts through one translated message.
 */
package com.calmevia.vanilla_client_enhancements.features.xaero;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

final class XaeroMapEntryButton extends AbstractButton {
    private static final int HORIZONTAL_PADDING = 8;

    private final Component title;
    private final Component details;
    private final Runnable onPress;
    private final Font font;

    XaeroMapEntryButton(
            int x,
            int y,
            int width,
            int height,
            Font font,
            Component title,
            Component details,
            Runnable onPress
    ) {
        // The title and details are joined into the button message, which
        // defaultButtonNarrationText reads back for narration.
        super(x, y, width, height, Component.translatable("screen.mvce.xaero.entry_narration", title, details));
        this.title = title;
        this.details = details;
        this.onPress = onPress;
        this.font = font;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        onPress.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // A white fill overdrawn by a black fill inset by one pixel leaves a 1-pixel white
        // outline, shown only on an active row that is hovered or focused.
        if (active && isHoveredOrFocused()) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFFFFFFFF);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        }

        int titleColor = active ? 0xFFFFFFFF : 0xFFA0A0A0;
        int detailsColor = active ? 0xFFAAAAAA : 0xFF707070;
        // For example, a 200-wide row leaves 184 pixels for each text line.
        int availableWidth = getWidth() - HORIZONTAL_PADDING * 2;
        graphics.text(font, fit(title.getString(), availableWidth), getX() + HORIZONTAL_PADDING, getY() + 6, titleColor);
        graphics.text(font, fit(details.getString(), availableWidth), getX() + HORIZONTAL_PADDING, getY() + 20, detailsColor);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    private String fit(String text, int availableWidth) {
        if (font.width(text) <= availableWidth) {
            return text;
        }

        String ellipsis = "…";
        // The text is cut to the width left after the ellipsis; Math.max keeps that limit at zero
        // when the row is narrower than the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, availableWidth - font.width(ellipsis))) + ellipsis;
    }
}
