/*
 * Cancels every mouse button event, presses and releases alike, while the current screen is a
 * mirror. Only onButton is intercepted, so cursor movement and scrolling are left alone.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.OwnScreens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A mirror presses nothing. */
@Mixin(MouseHandler.class)
public abstract class MirroredMouseMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void cyrilix$noClicks(long window, MouseButtonInfo button, int action, CallbackInfo callback) {
        if (OwnScreens.isMirror(Minecraft.getInstance().gui.screen())) {
            callback.cancel();
        }
    }
}
