/*
 * A clickable row for one challenge module, showing an icon, the module name, a state label on the
 * right and a details line beneath. Selection, enabled, changed and conflict state all come from
 * suppliers queried at draw and press time, so the row tracks its owner without being rebuilt. A
 * press on the state label, or with key code 40 or 88, toggles the module through `onToggle` if
 * `toggleEnabled` allows it. Any other press plays the click sound and runs `onPress`. A non-blank
 * conflict warning changes the state label, its colour and the details text.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeModuleButton extends AbstractButton {

    private final Font font;
    private final MccUiModels.ChallengeModule module;
    private final BooleanSupplier selected;
    private final BooleanSupplier enabled;
    private final BooleanSupplier changed;
    private final BooleanSupplier enabledChanged;
    private final BooleanSupplier toggleEnabled;
    private final Supplier<String> conflictWarning;
    private final Runnable onPress;
    private final Runnable onToggle;
    private final ItemStack icon;
    /**
     * Off by default and set through `withActiveIndicator`. The green bar is drawn only when this
     * is set and the module is also enabled.
     */
    private boolean activeIndicator;

    ChallengeModuleButton withActiveIndicator(boolean active) {
        this.activeIndicator = active;
        return this;
    }

    ChallengeModuleButton(int x, int y, int width, int height,
                                 Font font,
                                 MccUiModels.ChallengeModule module,
                                 BooleanSupplier selected,
                                 BooleanSupplier enabled,
                                 BooleanSupplier changed,
                                 BooleanSupplier enabledChanged,
                                 BooleanSupplier toggleEnabled,
                                 Runnable onPress,
                                 Runnable onToggle,
                                 Supplier<String> conflictWarning) {
        super(x, y, width, height, Component.literal(module.name()));
        this.font = font;
        this.module = module;
        this.selected = selected;
        this.enabled = enabled;
        this.changed = changed;
        this.enabledChanged = enabledChanged;
        this.toggleEnabled = toggleEnabled;
        this.conflictWarning = conflictWarning;
        // The tooltip is attached here only, using the warning as it reads at construction.
        if (!conflictWarning.get().isBlank()) {
            setTooltip(Tooltip.create(Component.literal(conflictWarning.get())));
        }
        this.onPress = onPress; this.onToggle = onToggle;
        // A module icon that can't be parsed, or one missing from the item registry, falls back to
        // a barrier icon.
        Identifier id = Identifier.tryParse(module.icon());
        this.icon = (id == null ? Items.BARRIER :
                BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER)).getDefaultInstance();
    }

    @Override
    public void onPress(InputWithModifiers event) {
        if (!active) return;
        // Key code 40 or 88 only ever toggles. When toggling isn't allowed, the press ends here
        // without selecting the module.
        if (event instanceof KeyEvent key && (key.key() == 40 || key.key() == 88)) {
            if (toggleEnabled.getAsBoolean()) { playToggleSound(); onToggle.run(); }
            return;
        }
        // A mouse press inside the state label's hit box toggles instead of selecting. It ends the
        // same way when toggling isn't allowed.
        if (event instanceof MouseButtonEvent mouse && isOverState(mouse)) {
            if (toggleEnabled.getAsBoolean()) { playToggleSound(); onToggle.run(); }
            return;
        }
        // The superclass method is called directly because this class's own `playDownSound` is
        // empty.
        super.playDownSound(Minecraft.getInstance().getSoundManager());
        onPress.run();
    }

    /**
     * Left empty so the framework's default click doesn't play as well. `onPress` chooses between
     * the click and the toggle sound.
     */
    @Override
    public void playDownSound(SoundManager soundManager) {
        // Sounds are played from onPress, depending on whether the press toggles the module.
    }

    private void playToggleSound() {
        // Reads the enabled state before `onToggle` runs: pitch 0.75 if it is currently enabled,
        // 1.25 if not.
        float pitch = enabled.getAsBoolean() ? 0.75F : 1.25F;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_PLING, pitch));
    }

    /**
     * Clicking the row doesn't keep keyboard focus on it.
     */
    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean isSelected = selected.getAsBoolean();
        boolean modified = changed.getAsBoolean();
        // True when the enabled state differs from its baseline and the module is now enabled.
        boolean addedBySelectedPreset = enabledChanged.getAsBoolean() && enabled.getAsBoolean();
        boolean hovered = active && isHoveredOrFocused();
        // Priority order: hover, then added by preset, then modified, then selected, then nothing.
        // Hover and plain selection share the same border colour.
        int border = hovered ? 0x4D9D7BFF : addedBySelectedPreset ? 0x7075A58D : modified ? 0xA09D7BFF : isSelected ? 0x4D9D7BFF : 0;
        int background = hovered ? 0x70161A28 : addedBySelectedPreset ? 0x54283330 : modified ? 0x70282440 : isSelected ? 0x70282440 : 0;
        if ((border >>> 24) != 0) graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        if ((background >>> 24) != 0) graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, background);

        boolean activeVisible = activeIndicator && enabled.getAsBoolean();
        if (activeVisible) graphics.fill(getX() + 1, getY() + 2, getX() + 3, getBottom() - 2, 0xFF66E2A3);
        if (modified) {
            // The change marker moves 3px to the right when the active bar occupies x+1 to x+3, so
            // the two don't overlap.
            int markerX = getX() + (activeVisible ? 4 : 1);
            graphics.fill(markerX, getY() + 2, markerX + 2, getBottom() - 2, addedBySelectedPreset ? 0xFF87B89F : 0xFF9D7BFF);
        }
        if (isSelected) graphics.fill(getRight() - 3, getY() + 2, getRight() - 1, getBottom() - 2, 0xB89D7BFF);
        // Centres the icon but keeps it at least 2px from the top. Example: height 40 gives y+12,
        // height 18 gives y+2 rather than y+1.
        int iconY = getY() + Math.max(2, (getHeight() - 16) / 2);
        graphics.item(icon, getX() + 6, iconY);
        boolean isEnabled = enabled.getAsBoolean();
        String state = stateLabel();
        int stateColor = !conflictWarning.get().isBlank() ? 0xFFFFB66D :
                isEnabled ? 0xFF66E2A3 : 0xFF737D94;
        int stateWidth = font.width(state);
        int infoX = getX() + 28;
        // Reserves 40px plus the state label for the name. Example: width 200 and a 20px label
        // give 140px.
        int available = Math.max(0, getWidth() - 40 - stateWidth);
        graphics.text(font, fit(module.name(), available), infoX, getY() + 7,
                active ? (addedBySelectedPreset ? 0xFF87B89F : modified ? 0xFFB9A2FF : 0xFFF7F8FC) : 0xFF737D94);
        graphics.text(font, state, getRight() - stateWidth - 7, getY() + 7, stateColor);
        // Uses the singular key for exactly one setting and the plural key otherwise, including
        // zero.
        String details = Component.translatable(module.settingCount() == 1
                ? "screen.mvce.challenges.module.settings.one"
                : "screen.mvce.challenges.module.settings.many", module.settingCount()).getString();
        if (!module.stable()) details += Component.translatable("screen.mvce.challenges.module.experimental_suffix").getString();
        if (modified) details += Component.translatable("screen.mvce.challenges.module.changed_suffix").getString();
        // A conflict warning replaces the whole details line, dropping the experimental and
        // changed suffixes.
        if (!conflictWarning.get().isBlank()) details = conflictWarning.get();
        graphics.text(font, fit(details, getWidth() - 36), infoX, getY() + 21,
                active ? (addedBySelectedPreset ? 0xFF87B89F : modified ? 0xFFB9A2FF : 0xFFAEB6C9) : 0xFF737D94);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The message is rebuilt for each narration, so it reports the current enabled state.
        setMessage(Component.translatable("screen.mvce.challenges.module.narration",
                module.name(), Component.translatable(enabled.getAsBoolean()
                        ? "screen.mvce.challenges.module.enabled" : "screen.mvce.challenges.module.disabled")));
        defaultButtonNarrationText(output);
    }

    private String fit(String text, int width) {
        if (font.width(text) <= width) return text;
        // Cuts the text so that the text plus the ellipsis fits within the width, clamped at 0.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    /**
     * The hit box runs from 3px left of the state label to 3px before the right edge, and
     * vertically from y+4 to y+7+lineHeight+3. Example: lineHeight 9 gives y+4 up to, but not
     * including, y+19, around text drawn at y+7.
     */
    private boolean isOverState(MouseButtonEvent mouse) {
        int stateWidth = font.width(stateLabel());
        int stateLeft = getRight() - stateWidth - 7;
        return mouse.x() >= stateLeft - 3 && mouse.x() < getRight() - 3
                && mouse.y() >= getY() + 4 && mouse.y() < getY() + 7 + font.lineHeight + 3;
    }

    private String stateLabel() {
        // Picks one of four labels: on with conflict, conflict, on, or off. The conflict check
        // comes first.
        return Component.translatable(!conflictWarning.get().isBlank()
                ? enabled.getAsBoolean() ? "screen.mvce.challenges.module.on_conflict"
                : "screen.mvce.challenges.module.conflict"
                : enabled.getAsBoolean() ? "screen.mvce.challenges.module.on"
                : "screen.mvce.challenges.module.off").getString();
    }

    /**
     * Exposes the module id so the owner can match this row to its module.
     */
    String moduleId() { return module.id(); }
}
