/*
 * Draws one team slot in the team editor, with the team's item icon and a colour stripe. An
 * occupied slot shows its name with member and online counts; a free slot shows its id and colour.
 * The tooltip text is built once in the constructor from the slot data, while selection is read
 * from a supplier on each draw. Pressing runs the action only while the button is active.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeTeamSlotButton extends AbstractButton {
    private final Font font;
    private final MccUiModels.TeamSlot team;
    private final BooleanSupplier selected;
    private final Runnable action;
    private final ItemStack icon;

    ChallengeTeamSlotButton(int x, int y, int width, int height, Font font, MccUiModels.TeamSlot team,
                            BooleanSupplier selected, Runnable action) {
        // A null team name becomes an empty message rather than being passed to Component.literal.
        super(x, y, width, height, Component.literal(team.name() == null ? "" : team.name()));
        this.font = font;
        this.team = team;
        this.selected = selected;
        this.action = action;
        // An icon string that fails to parse, or that names no registered item, falls back to a
        // book.
        Identifier identifier = Identifier.tryParse(team.icon());
        this.icon = identifier == null ? Items.BOOK.getDefaultInstance()
                : BuiltInRegistries.ITEM.getOptional(identifier).orElse(Items.BOOK).getDefaultInstance();
        // Built once here, so the tooltip reflects the slot as it was when the button was created;
        // occupied slots list name, colour and counts, and free ones their id and colour.
        String tooltip = team.occupied()
                ? Component.translatable("screen.mvce.challenges.teams.slot.tooltip",
                team.name(), team.colorName(), team.memberCount(), team.onlineMemberCount()).getString()
                : Component.translatable("screen.mvce.challenges.teams.free_slot.tooltip",
                team.id(), team.colorName()).getString();
        setTooltip(Tooltip.create(Component.literal(tooltip)));
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (active) {
            action.run();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean chosen = selected.getAsBoolean();
        boolean highlighted = active && isHoveredOrFocused();
        // Hover or focus and selection share the same border colour and differ only in fill; an
        // idle slot draws neither.
        int border = highlighted ? 0x4D9D7BFF : chosen ? 0x4D9D7BFF : 0x00000000;
        int background = highlighted ? 0x70161A28 : chosen ? 0x70282440 : 0x00000000;
        if ((border >>> 24) != 0) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        }
        if ((background >>> 24) != 0) {
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, background);
        }

        // Forces full opacity on the team colour, so a value without an alpha byte still draws;
        // 0x3366CC becomes 0xFF3366CC.
        int accent = 0xFF000000 | team.colorRgb() & 0x00FFFFFF;
        graphics.fill(getX() + 1, getY() + 3, getX() + 3, getBottom() - 3, accent);
        if (chosen) {
            // The selection bar sits at the right edge, so it does not cover the colour stripe on
            // the left.
            graphics.fill(getRight() - 3, getY() + 2, getRight() - 1, getBottom() - 2, 0xB89D7BFF);
        }
        // The icon is vertically centred, but never placed higher than y + 1.
        graphics.item(icon, getX() + 7, getY() + Math.max(1, (getHeight() - 16) / 2));

        // A free slot has no name to show, so its title is a translated label carrying the slot id
        // and its detail line names the colour.
        String title = team.occupied() ? team.name()
                : Component.translatable("screen.mvce.challenges.teams.free_slot", team.id()).getString();
        String detail = team.occupied()
                ? Component.translatable("screen.mvce.challenges.teams.members",
                team.memberCount(), team.onlineMemberCount()).getString()
                : Component.translatable("screen.mvce.challenges.teams.color", team.colorName()).getString();
        int textX = getX() + 29;
        // Both lines leave 29 px on the left for stripe and icon and 10 px on the right; free
        // slots use dimmer greys.
        graphics.text(font, fit(title, getWidth() - 39), textX, getY() + 5,
                team.occupied() ? 0xFFF7F8FC : 0xFFAEB6C9);
        graphics.text(font, fit(detail, getWidth() - 39), textX, getY() + 18,
                team.occupied() ? 0xFFAEB6C9 : 0xFF737D94);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration gives the slot id plus the team name when occupied, or the colour name for a
        // free slot.
        setMessage(Component.translatable("screen.mvce.challenges.teams.slot.narration",
                team.id(), team.occupied() ? team.name() : team.colorName()));
        defaultButtonNarrationText(output);
    }

    private String fit(String value, int width) {
        if (font.width(value) <= width) {
            return value;
        }
        // Truncates with a trailing ellipsis; the ellipsis width is reserved first, and Math.max
        // stops the width from going negative.
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
    }
}
