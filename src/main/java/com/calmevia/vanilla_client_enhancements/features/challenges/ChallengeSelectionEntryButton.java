/*
 * Draws one selectable challenge row: an optional item icon, the title with a selected badge on
 * the right, and the id beneath it. Border and fill colours come from hover or focus and from the
 * selected supplier. Selection is read from the supplier on every draw and narration, so the row
 * follows outside changes without being rebuilt. Pressing runs the callback only while the button
 * is active.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class ChallengeSelectionEntryButton extends AbstractButton {
    private final Font font;
    private final String title;
    private final String id;
    /**
     * Queried on every draw and narration rather than cached.
     */
    private final BooleanSupplier selected;
    private final Runnable onPress;
    private final ItemStack icon;

    ChallengeSelectionEntryButton(int x, int y, int width, int height, Font font, String title,
                                  String id, String iconId, BooleanSupplier selected, Runnable onPress) {
        super(x, y, width, height, Component.literal(title));
        this.font = font;
        this.title = title;
        this.id = id;
        this.selected = selected;
        this.onPress = onPress;
        // A null, blank or unparseable icon id, or one that names no registered item, leaves the
        // icon empty, and the text then starts at x + 8 instead of x + 29.
        Identifier parsed = iconId == null || iconId.isBlank() ? null : Identifier.tryParse(iconId);
        this.icon = parsed == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(parsed)
                .map(Item::getDefaultInstance)
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (active) {
            onPress.run();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean chosen = selected.getAsBoolean();
        boolean highlighted = active && isHoveredOrFocused();
        // Hover or focus takes precedence over selection; a row that is neither gets fully
        // transparent colours.
        int border = highlighted ? 0x4D9D7BFF : chosen ? 0x4D42D6C8 : 0x00000000;
        int background = highlighted ? 0x70161A28 : chosen ? 0x60282440 : 0x00000000;
        // Only draws when the top alpha byte is non-zero, so the transparent case issues no fill.
        if ((border >>> 24) != 0) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        }
        if ((background >>> 24) != 0) {
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, background);
        }
        if (chosen) {
            // A 2 px accent bar on the left edge marks the chosen row.
            graphics.fill(getX() + 1, getY() + 1, getX() + 3, getBottom() - 1, 0xFF42D6C8);
        }

        int textX = getX() + 8;
        if (!icon.isEmpty()) {
            // Centres the 16 px item vertically; a 30 px row places it at y + 7.
            graphics.item(icon, getX() + 7, getY() + (getHeight() - 16) / 2);
            textX += 21;
        }

        String state = chosen ? Component.translatable("screen.mvce.challenges.selection.selected_badge").getString() : "";
        int stateWidth = font.width(state);
        // The title width leaves room for the badge plus 14 px of padding; without a badge,
        // stateWidth is 0.
        graphics.text(font, fit(title, getRight() - textX - stateWidth - 14), textX, getY() + 6, 0xFFF7F8FC);
        if (chosen) {
            graphics.text(font, state, getRight() - stateWidth - 7, getY() + 6, 0xFF42D6C8);
        }
        graphics.text(font, fit(id, getRight() - textX - 8), textX, getY() + 20, 0xFFAEB6C9);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Setting the message before building narration makes it announce the current selection
        // state.
        setMessage(selected.getAsBoolean()
                ? Component.translatable("screen.mvce.challenges.selection.entry_narration", title)
                : Component.literal(title));
        defaultButtonNarrationText(output);
    }

    private String fit(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Cuts the text to the width minus the ellipsis and then appends the ellipsis; Math.max
        // keeps the width from going negative when the space is narrower than the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }
}
