/*
 * A settings row widget: a bordered panel with a title, a description and an on/off box at the
 * right. Its colors show whether the row is active, hovered, changed or given an accent. The value
 * and the changed flag are read from suppliers on every draw, so the row keeps no copy of the
 * setting. A press only runs onToggle, and the caller updates whatever those suppliers read. Rows
 * are created through MvceWidgets.settingToggle with a fixed height, then set up with changedWhen
 * and withAccent.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

public final class MvceSettingToggle extends AbstractButton {
    private final Font font;
    private final Component title;
    private final Component description;
    private final BooleanSupplier state;
    private final Runnable onToggle;
    /**
     * Defaults to never changed; changedWhen replaces it.
     */
    private BooleanSupplier changed = () -> false;
    /**
     * Null means no accent; once set, an active row is drawn in its selectable style.
     */
    private Integer accentColor;

    MvceSettingToggle(int x, int y, int width, Font font, Component title, Component description,
                      BooleanSupplier state, Runnable onToggle) {
        // Height is always SETTING_ROW_HEIGHT; the title doubles as the initial message.
        super(x, y, width, MvceTheme.SETTING_ROW_HEIGHT, title);
        this.font = font;
        this.title = title;
        this.description = description;
        this.state = state;
        this.onToggle = onToggle;
    }

    public MvceSettingToggle changedWhen(BooleanSupplier changed) {
        // A null supplier becomes never changed, so drawing can call it without a null check.
        this.changed = changed == null ? () -> false : changed;
        return this;
    }

    public MvceSettingToggle withAccent(int color) {
        this.accentColor = color;
        return this;
    }

    @Override
    public void onPress(@NonNull InputWithModifiers input) {
        // The active check keeps onToggle from running while the row is disabled.
        if (active) onToggle.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean enabled = state.getAsBoolean();
        boolean dirty = changed.getAsBoolean();
        // Border, fill and title colors each take the first case that matches: hovered, then
        // changed, then accent, then default. An inactive row never counts as hovered or
        // selectable.
        boolean hovered = active && isHoveredOrFocused();
        boolean selectable = active && accentColor != null;
        // Grey when inactive, success when on, danger when off.
        int stateColor = !active ? MvceTheme.DISABLED : enabled ? MvceTheme.SUCCESS : MvceTheme.DANGER;
        int border = hovered ? MvceTheme.PRIMARY_BRIGHT : dirty ? MvceTheme.CHANGED_BORDER
                : selectable ? 0x90000000 | accentColor & 0xFFFFFF : MvceTheme.BORDER;
        int fill = hovered ? MvceTheme.SURFACE_HOVER : dirty ? MvceTheme.CHANGED_BACKGROUND
                : selectable ? MvceTheme.PANEL_SELECTED : MvceTheme.PANEL_BACKGROUND;
        graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);
        // The two-pixel left strip shows the accent when selectable, otherwise the state color.
        graphics.fill(getX() + 1, getY() + 1, getX() + 3, getBottom() - 1,
                selectable ? accentColor : stateColor);
        // A changed row also gets a two-pixel PRIMARY line along its top, to the right of the left
        // strip.
        if (dirty) graphics.fill(getX() + 3, getY() + 1, getRight() - 1,
                getY() + 3, MvceTheme.PRIMARY);

        // The on/off box sits at the right inside the text padding and is vertically centered. It
        // is drawn as a state-colored outline filled with the row fill.
        int toggleLeft = getRight() - MvceTheme.SETTING_TOGGLE_WIDTH - MvceTheme.TEXT_PADDING;
        int toggleTop = getY() + (getHeight() - MvceTheme.CONTROL_HEIGHT) / 2;
        graphics.fill(toggleLeft, toggleTop, toggleLeft + MvceTheme.SETTING_TOGGLE_WIDTH,
                toggleTop + MvceTheme.CONTROL_HEIGHT, stateColor);
        graphics.fill(toggleLeft + 1, toggleTop + 1,
                toggleLeft + MvceTheme.SETTING_TOGGLE_WIDTH - 1,
                toggleTop + MvceTheme.CONTROL_HEIGHT - 1, fill);
        Component stateText = Component.translatable(enabled ? "gui.mvce.on" : "gui.mvce.off");
        graphics.centeredText(font, stateText, toggleLeft + MvceTheme.SETTING_TOGGLE_WIDTH / 2,
                toggleTop + (MvceTheme.CONTROL_HEIGHT - font.lineHeight) / 2,
                active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED);

        // Text may use the space left of the box minus padding on both sides, clamped at 0.
        int textWidth = Math.max(0, toggleLeft - getX() - MvceTheme.TEXT_PADDING * 2);
        int titleColor = !active ? MvceTheme.TEXT_DISABLED : dirty ? MvceTheme.PRIMARY_BRIGHT
                : selectable ? accentColor : MvceTheme.TEXT_PRIMARY;
        int descriptionColor = !active ? MvceTheme.TEXT_DISABLED
                : dirty ? MvceTheme.PRIMARY_BRIGHT : MvceTheme.TEXT_SECONDARY;
        graphics.text(font, fit(title.getString(), textWidth), getX() + MvceTheme.TEXT_PADDING,
                getY() + 7, titleColor);
        // A changed row shows the description wrapped in the changed_value translation, with the
        // description as its argument.
        graphics.text(font, fit(dirty
                        ? Component.translatable("gui.mvce.changed_value", description).getString()
                        : description.getString(), textWidth),
                getX() + MvceTheme.TEXT_PADDING, getY() + 22, descriptionColor);
    }

    @Override
    protected void updateWidgetNarration(@NonNull NarrationElementOutput output) {
        // The message is rebuilt from the current state on every narration update, so narration
        // gives the title with on or off.
        setMessage(Component.translatable("gui.mvce.toggle_narration", title,
                Component.translatable(state.getAsBoolean() ? "gui.mvce.on" : "gui.mvce.off")));
        defaultButtonNarrationText(output);
    }

    /**
     * Returns the value unchanged if it fits; otherwise cuts it to leave room for a trailing
     * ellipsis. When maxWidth is narrower than the ellipsis, the result is the ellipsis alone,
     * which can be wider than maxWidth.
     */
    private String fit(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) return value;
        String ellipsis = "…";
        return font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
    }
}
