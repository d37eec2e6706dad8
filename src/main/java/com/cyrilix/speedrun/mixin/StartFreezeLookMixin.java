/*
 * cancels mouse-driven player turning at its start for as long as ItemRoll.isHoldingStill returns
 * true.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.hud.ItemRoll;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** stops the camera turning while the run is held. */
@Mixin(MouseHandler.class)
public abstract class StartFreezeLookMixin {

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void cyrilix$holdLook(final double movementTime, final CallbackInfo info) {
        // the check runs on every call, so turning resumes on the first call after the hold ends.
        if (ItemRoll.isHoldingStill()) {
            info.cancel();
        }
    }
}
