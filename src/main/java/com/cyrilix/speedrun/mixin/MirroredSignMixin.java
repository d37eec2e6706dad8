/*
 * Two injections at the start of sign-editor methods, both applied only to mirrors: removed is
 * cancelled outright, and isValid is forced to true. Ordinary sign editors keep both vanilla
 * behaviours.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.OwnScreens;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A sign mirror writes nothing: closing a sign editor normally writes its
 * text, so that step is skipped for a mirror.
 */
@Mixin(AbstractSignEditScreen.class)
public abstract class MirroredSignMixin {

    @Inject(method = "removed", at = @At("HEAD"), cancellable = true)
    private void cyrilix$saveNothing(CallbackInfo callback) {
        // Cancelling removed skips the whole vanilla method, not just the text write.
        if (OwnScreens.isMirror(this)) {
            callback.cancel();
        }
    }

    /** A mirror always stays valid, so it is not closed for being out of reach. */
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void cyrilix$stillValid(CallbackInfoReturnable<Boolean> callback) {
        if (OwnScreens.isMirror(this)) {
            // Setting a return value cancels the vanilla check, so the sign block's distance or
            // presence is never consulted.
            callback.setReturnValue(true);
        }
    }
}
