/*
 * Renders a checkbox row for a team filter: an 11 px box, framed and marked in green when the
 * supplier reports it checked, beside a truncated label. Pressing runs the action only while the
 * row is active. The checked state is read on every draw and narration, so the box shows whatever
 * the supplier returns after the action runs.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

final class ChallengeTeamFilterCheckbox extends AbstractButton {
    private final Font font;
    private final Component label;
    private final BooleanSupplier checked;
    private final Runnable action;

    ChallengeTeamFilterCheckbox(int x, int y, int width, int height, Font font, Component label,
                                BooleanSupplier checked, Runnable action) {
        super(x, y, width, height, label);
        this.font = font;
        this.label = label;
        this.checked = checked;
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (active) {
            action.run();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean selected = checked.getAsBoolean();
        // Only an active row shows the hover or focus backdrop.
        if (active && isHoveredOrFocused()) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0x70161A28);
        }

        int box = 11;
        int boxX = getX() + 3;
        // Centres the box vertically; a 20 px row gives boxY = y + 4.
        int boxY = getY() + (getHeight() - box) / 2;
        graphics.fill(boxX, boxY, boxX + box, boxY + box, selected ? 0xFF66E2A3 : 0x40545D73);
        // The dark inner fill over the outer fill leaves a 1 px frame whose colour shows the
        // state.
        graphics.fill(boxX + 1, boxY + 1, boxX + box - 1, boxY + box - 1, 0xB8161A28);
        if (selected) {
            // Inset 3 px on each side, the mark is a 5 px square.
            graphics.fill(boxX + 3, boxY + 3, boxX + box - 3, boxY + box - 3, 0xFF66E2A3);
        }

        int labelX = boxX + box + 6;
        // The label starts 20 px in (3 + 11 + 6), so width − 21 leaves a 1 px right margin;
        // inactive rows use the dimmer grey.
        graphics.text(font, fit(label.getString(), getWidth() - 21),
                labelX, getY() + (getHeight() - font.lineHeight) / 2, active ? 0xFFF7F8FC : 0xFF737D94);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Announces the label followed by an on or off word taken from the current state.
        setMessage(Component.translatable("gui.mvce.toggle_narration", label,
                Component.translatable(checked.getAsBoolean() ? "gui.mvce.on" : "gui.mvce.off")));
        defaultButtonNarrationText(output);
    }

    private String fit(String value, int width) {
        if (font.width(value) <= width) {
            return value;
        }
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
    }
}
