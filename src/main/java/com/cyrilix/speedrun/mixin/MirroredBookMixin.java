/*
 * Cancels BookEditScreen.saveChanges at its start when the screen is a replay mirror, so a
 * mirrored book never writes its pages. Ordinary book editors run the vanilla save.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.OwnScreens;

import net.minecraft.client.gui.screens.inventory.BookEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A book mirror is never saved. */
@Mixin(BookEditScreen.class)
public abstract class MirroredBookMixin {

    @Inject(method = "saveChanges", at = @At("HEAD"), cancellable = true)
    private void cyrilix$saveNothing(CallbackInfo callback) {
        if (OwnScreens.isMirror(this)) {
            callback.cancel();
        }
    }
}
