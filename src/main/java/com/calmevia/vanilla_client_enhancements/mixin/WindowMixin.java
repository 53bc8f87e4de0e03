/*
 * Hooks the head of the window's fullscreen toggle and cancels the game's own switch whenever
 * WindowFix reports that it handled the toggle.
 */
package com.calmevia.vanilla_client_enhancements.mixin;

import com.calmevia.vanilla_client_enhancements.fixes.window.WindowFix;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The game's fullscreen toggle switches borderless fullscreen instead. */
@Mixin(Window.class)
public abstract class WindowMixin {
    @Inject(method = "toggleFullScreen", at = @At("HEAD"), cancellable = true)
    private void mvce$toggleBorderless(CallbackInfo ci) {
        // WindowFix returns false until its initialize has run, so before that the normal
        // fullscreen switch goes ahead.
        if (WindowFix.toggleFullScreen()) ci.cancel();
    }
}
