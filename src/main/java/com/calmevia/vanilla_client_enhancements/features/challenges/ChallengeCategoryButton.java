/*
 * A clickable row for one challenge category, showing an item icon, a label cut down with an
 * ellipsis, and a count aligned to the right. The selected state is read from a supplier on every
 * draw, so the row follows its owner's state without being rebuilt. Hover wins over selection when
 * picking the border and fill. The icon is resolved once, in the constructor, and
 * `withSpinningCompass` can swap it afterwards.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.gui.MvceIcons;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.NonNull;

final class ChallengeCategoryButton extends AbstractButton {
    private static final int HOVER_BACKGROUND = 0xD0332F50;
    private final Font font;
    private final String label;
    private final int count;
    private final BooleanSupplier selected;
    private final Runnable onPress;
    private ItemStack icon;
    private final int accent;

    /**
     * Swaps the icon only when the flag is set and the resolved icon is a compass. Any other item
     * stays as it is. Returns this so it can be chained onto the constructor.
     */
    ChallengeCategoryButton withSpinningCompass(boolean animated) {
        if (animated && icon.is(Items.COMPASS)) {
            icon = MvceIcons.spinningCompass();
        }
        return this;
    }

    ChallengeCategoryButton(int x, int y, int width, int height, Font font, String label, int count,
                            String itemId, BooleanSupplier selected, Runnable onPress) {
        // Uses the default accent colour.
        this(x, y, width, height, font, label, count, itemId, 0xFF42D6C8, selected, onPress);
    }

    ChallengeCategoryButton(int x, int y, int width, int height, Font font, String label, int count,
                            String itemId, int accent, BooleanSupplier selected, Runnable onPress) {
        super(x, y, width, height, Component.literal(label));
        this.font = font; this.label = label; this.count = count; this.selected = selected;
        this.onPress = onPress;
        this.accent = accent;
        // A null id, an id that can't be parsed, and a parsed id missing from the item registry
        // all fall back to a book icon.
        Identifier id = itemId == null ? null : Identifier.tryParse(itemId);
        this.icon = id == null ? Items.BOOK.getDefaultInstance()
                : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BOOK).getDefaultInstance();
    }

    @Override
    public void onPress(@NonNull InputWithModifiers event) {
        // Inactive rows ignore presses, so the callback never runs while disabled.
        if (active) onPress.run();
    }

    @Override
    protected void extractContents(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean isSelected = selected.getAsBoolean();
        boolean hovered = active && isHoveredOrFocused();
        int fill = hovered ? HOVER_BACKGROUND : isSelected ? 0xE01B2032 : 0x00000000;
        // Keeps the accent's RGB and replaces its alpha: 0x80 when hovered, 0x70 when selected.
        int border = hovered ? colorWithAlpha(accent, 0x80) : isSelected ? colorWithAlpha(accent, 0x70) : 0x00000000;
        // The border is drawn as a full rectangle and the fill is drawn 1px inside it, so the
        // border shows as a 1px outline. Fully transparent colours skip drawing.
        if ((border >>> 24) != 0) graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        if ((fill >>> 24) != 0) graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);
        if (isSelected) graphics.fill(getX() + 1, getY() + 2, getX() + 3, getBottom() - 2, accent);
        // Centres a 16px item vertically.
        graphics.item(icon, getX() + 6, getY() + (getHeight() - 16) / 2);
        String countText = Integer.toString(count);
        int countWidth = font.width(countText);
        int textX = getX() + 27;
        // The count is right-aligned with a 7px margin, and the label must end 6px before it.
        // Example: x=0, width=120, count width 12 gives countX=101 and available=101-6-27=68. The
        // result is clamped to 0 on narrow rows.
        int countX = getRight() - countWidth - 7;
        int available = Math.max(0, countX - 6 - textX);
        graphics.text(font, fit(label, available), textX, getY() + (getHeight() - font.lineHeight) / 2,
                active ? 0xFFF7F8FC : 0xFF737D94);
        graphics.text(font, countText, countX, getY() + (getHeight() - font.lineHeight) / 2,
                isSelected ? accent : 0xFFAEB6C9);
    }

    @Override
    protected void updateWidgetNarration(@NonNull NarrationElementOutput output) {
        // The message is rebuilt for each narration, so it carries the current count.
        setMessage(Component.translatable("screen.mvce.challenges.category.narration", label, count));
        defaultButtonNarrationText(output);
    }

    private String fit(String text, int width) {
        if (font.width(text) <= width) return text;
        // Leaves room for the ellipsis. Example: width 68 and an ellipsis 6px wide keep as much
        // text as fits in 62px, then append the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("\u2026"))) + "\u2026";
    }

    private static int colorWithAlpha(int rgb, int alpha) {
        // `<<` binds tighter than `&`, which binds tighter than `|`. Example: rgb 0xFF42D6C8 with
        // alpha 0x80 gives 0x8042D6C8.
        return alpha << 24 | rgb & 0x00FFFFFF;
    }
}
