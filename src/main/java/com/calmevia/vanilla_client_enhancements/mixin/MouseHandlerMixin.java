package com.calmevia.vanilla_client_enhancements.mixin;

import com.calmevia.vanilla_client_enhancements.features.challenges.ChallengeKeybinds;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the open-challenges key, bound to a mouse button, see each button press before the game handles it. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Inject(method = "onButton", at = @At("HEAD"))
    private void mvce$openChallenges(long window, MouseButtonInfo event, int action, CallbackInfo ci) {
        ChallengeKeybinds.mousePressed(window, event, action);
    }
}
