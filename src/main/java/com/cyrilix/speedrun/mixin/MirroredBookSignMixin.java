/*
 * Cancels BookSignScreen.saveChanges at its start when the screen is a replay mirror, so a
 * mirrored signing screen saves and sends nothing. Ordinary signing screens keep the vanilla
 * behaviour.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.OwnScreens;

import net.minecraft.client.gui.screens.inventory.BookSignScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** As for the book editor - signing a mirror saves nothing. */
@Mixin(BookSignScreen.class)
public abstract class MirroredBookSignMixin {

    @Inject(method = "saveChanges", at = @At("HEAD"), cancellable = true)
    private void cyrilix$signNothing(CallbackInfo callback) {
        if (OwnScreens.isMirror(this)) {
            callback.cancel();
        }
    }
}
