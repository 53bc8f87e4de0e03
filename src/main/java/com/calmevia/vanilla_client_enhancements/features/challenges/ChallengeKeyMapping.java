/*
 * Defines a key mapping for opening challenges that, besides its key, keeps a modifier mask that a
 * press must match exactly. Masks are kept in groups, and any bit of a group sets the whole group.
 * The current mask is handed to the save callback on every change, tested by both accepts methods,
 * and shown as key names before the bound key in the displayed label.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Controls-page entry whose binding also stores the modifier masks that must be held with it. */
public final class ChallengeKeyMapping extends KeyMapping {
    // Modifier mask groups, paired index-wise with the key codes shown for them.
    private static final int[] MODIFIER_MASKS = {
            192, 3,
            768, 3072
    };
    /**
     * Key codes whose display names label each group: index i names MODIFIER_MASKS[i], and these
     * are the codes modifierMask maps to that group.
     */
    private static final int[] MODIFIER_KEYS = {
            224, 225,
            226, 227
    };
    private final IntConsumer saveModifiers;
    private int modifiers;

    public ChallengeKeyMapping(Category category, int savedModifiers, IntConsumer saveModifiers) {
        super("key.mvce.open_challenges", InputConstants.Type.KEYBOARD, 53, category);
        this.modifiers = normalizeModifiers(savedModifiers);
        this.saveModifiers = saveModifiers;
    }

    /**
     * Widens each group that has any bit set to the full group and drops bits outside all groups:
     * raw 1 gives 3, raw 65 gives 195, raw 4 gives 0.
     */
    public static int normalizeModifiers(int raw) {
        int normalized = 0;
        for (int mask : MODIFIER_MASKS) {
            if ((raw & mask) != 0) normalized |= mask;
        }
        return normalized;
    }

    /**
     * Returns the group a modifier key code belongs to; two codes map to each group, and any other
     * code gives 0.
     */
    public static int modifierMask(int keyCode) {
        return switch (keyCode) {
            case 224, 228 -> 192;
            case 225, 229 -> 3;
            case 226, 230 -> 768;
            case 227, 231 -> 3072;
            default -> 0;
        };
    }

    public void assign(InputConstants.Key key, int heldModifiers) {
        super.setKey(key);
        // A keyboard modifier key's own group is removed from the held mask so it never requires
        // itself: binding key 225 while holding 3 stores 0. Binding UNKNOWN clears the mask.
        int base = key.getType() == InputConstants.Type.KEYBOARD ? modifierMask(key.getValue()) : 0;
        updateModifiers(key.equals(InputConstants.UNKNOWN) ? 0 : heldModifiers & ~base);
    }

    @Override
    public void setKey(InputConstants.Key key) {
        super.setKey(key);
        Minecraft client = Minecraft.getInstance();
        // When a key equal to the default is set while the controls screen is open, the mask goes
        // back to 3, the value isDefault requires alongside the default key.
        if (client != null && client.gui != null
                && client.gui.screen() instanceof KeyBindsScreen
                && key.equals(getDefaultKey())) {
            updateModifiers(3);
        }
    }

    /**
     * Every change passes through here so the stored mask is normalized and handed to the save
     * callback.
     */
    private void updateModifiers(int modifiers) {
        this.modifiers = normalizeModifiers(modifiers);
        saveModifiers.accept(this.modifiers);
    }

    public boolean accepts(KeyEvent event, int action) {
        // Requires action 1, a bound key and an exact mask match after removing the pressed key's
        // own group: with 3 stored, event modifiers 1 normalize to 3 and match, while modifiers 65
        // give 195 and do not.
        return action == 1 && !isUnbound() && super.matches(event)
                && normalizeModifiers(event.modifiers() & ~modifierMask(event.key())) == modifiers;
    }

    public boolean accepts(MouseButtonInfo event, int action) {
        // Mouse buttons have no group of their own, so the event's modifiers are only normalized
        // before comparing.
        return action == 1 && !isUnbound() && key.equals(InputConstants.Type.MOUSE.getOrCreate(event.button()))
                && normalizeModifiers(event.modifiers()) == modifiers;
    }

    @Override
    public boolean isDefault() {
        return super.isDefault() && modifiers == 3;
    }

    @Override
    public Component getTranslatedKeyMessage() {
        if (isUnbound()) return super.getTranslatedKeyMessage();
        MutableComponent text = Component.empty();
        // Groups are listed in MODIFIER_MASKS order, each as its key name followed by " + "; mask
        // 771 puts the names of codes 225 and 226 before the key name.
        for (int i = 0; i < MODIFIER_MASKS.length; i++) {
            if ((modifiers & MODIFIER_MASKS[i]) != 0) {
                text.append(InputConstants.Type.KEYBOARD.getOrCreate(MODIFIER_KEYS[i]).getDisplayName()).append(" + ");
            }
        }
        return text.append(super.getTranslatedKeyMessage());
    }
}
