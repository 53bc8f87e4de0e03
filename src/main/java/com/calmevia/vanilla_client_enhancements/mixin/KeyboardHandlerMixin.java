package com.calmevia.vanilla_client_enhancements.mixin;

import com.calmevia.vanilla_client_enhancements.features.challenges.ChallengeKeybinds;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the open-challenges key see each key press, with its modifiers, before the game handles it. */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void mvce$openChallenges(long window, int action, KeyEvent event, CallbackInfo ci) {
        ChallengeKeybinds.keyPressed(window, action, event);
    }
}
