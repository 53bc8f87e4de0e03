/*
 * Compact on/off button that draws localized on or off text, a state-colored left strip and a
 * highlight when the value has changed. The state and the changed flag come from suppliers at draw
 * time, and a press runs onToggle. It can play its own toggle sound at a different pitch for each
 * direction.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.NonNull;

public final class MvceToggleButton extends AbstractButton {
    private final Font font;
    private final BooleanSupplier state;
    private final Runnable onToggle;
    /**
     * Defaults to never changed; a null passed to changedWhen restores this.
     */
    private BooleanSupplier changed = () -> false;
    /**
     * Null keeps the default button click sound.
     */
    private Holder<SoundEvent> toggleSound;
    private float enabledPitch = 1F;
    private float disabledPitch = 1F;

    MvceToggleButton(int x, int y, int width, int height, Font font, Component message,
                     BooleanSupplier state, Runnable onToggle) {
        // Package-private; created through MvceWidgets.toggle.
        super(x, y, width, height, message);
        this.font = font;
        this.state = state;
        this.onToggle = onToggle;
    }

    public MvceToggleButton changedWhen(BooleanSupplier changed) {
        this.changed = changed == null ? () -> false : changed;
        return this;
    }

    /**
     * Sets the sound and the pitch for switching on and for switching off.
     */
    public MvceToggleButton withToggleSound(Holder<SoundEvent> sound, float enabledPitch, float disabledPitch) {
        this.toggleSound = sound;
        this.enabledPitch = enabledPitch;
        this.disabledPitch = disabledPitch;
        return this;
    }

    @Override
    public void playDownSound(@NonNull SoundManager soundManager) {
        if (toggleSound == null) {
            super.playDownSound(soundManager);
            return;
        }
        // The pitch is chosen from the state when the sound plays: disabledPitch while it reads
        // on, enabledPitch while off. If the sound plays before onToggle runs, the pitch matches
        // the state being switched to.
        float pitch = state.getAsBoolean() ? disabledPitch : enabledPitch;
        soundManager.play(SimpleSoundInstance.forUI(toggleSound, pitch));
    }

    @Override
    public void onPress(@NonNull InputWithModifiers input) {
        if (active) onToggle.run();
    }

    @Override
    protected void extractContents(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean enabled = state.getAsBoolean(), isChanged = changed.getAsBoolean();
        int stateColor = enabled ? MvceTheme.ENABLED : MvceTheme.DISABLED_STATE;
        // Hover wins over changed for both border and fill; only an active button shows hover.
        int border = active && isHoveredOrFocused() ? MvceTheme.PRIMARY_BRIGHT
                : isChanged ? MvceTheme.CHANGED_BORDER : MvceTheme.BORDER;
        int fill = active && isHoveredOrFocused() ? MvceTheme.SURFACE_HOVER
                : isChanged ? MvceTheme.CHANGED_BACKGROUND : MvceTheme.PANEL_BACKGROUND;
        graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);
        // Unlike MvceSettingToggle, the left strip keeps the state color even when the button is
        // inactive.
        graphics.fill(getX() + 1, getY() + 1, getX() + 3, getBottom() - 1, stateColor);
        if (isChanged) graphics.fill(getX() + 3, getY() + 1, getRight() - 1,
                getY() + 3, MvceTheme.PRIMARY);
        Component text = Component.translatable(enabled ? "gui.mvce.on" : "gui.mvce.off");
        // The on or off text is centered one pixel right of the middle.
        graphics.centeredText(font, text, getX() + getWidth() / 2 + 1,
                getY() + (getHeight() - font.lineHeight) / 2,
                active ? MvceTheme.TEXT_PRIMARY : MvceTheme.TEXT_DISABLED);
    }

    @Override
    protected void updateWidgetNarration(@NonNull NarrationElementOutput output) {
        // Narrates the button's message as it stands, with no on or off state added.
        defaultButtonNarrationText(output);
    }
}
