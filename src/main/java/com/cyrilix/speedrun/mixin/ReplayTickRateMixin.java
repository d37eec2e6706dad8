/*
 * replaces the client's tick target length with ReplayPlayback.tickMillis during an active replay,
 * checked at the start of getTickTargetMillis; in that case the default argument is ignored.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.ReplayPlayback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * while a replay plays and the level's tick rate runs normally, the client's tick length comes
 * from the replay's playback speed.
 */
@Mixin(Minecraft.class)
public abstract class ReplayTickRateMixin {

    @Shadow
    public ClientLevel level;

    @Inject(method = "getTickTargetMillis", at = @At("HEAD"), cancellable = true)
    private void cyrilix$replaySpeed(final float defaultMillis, CallbackInfoReturnable<Float> callback) {
        // the shadowed level field is null when no world is loaded, and the tick manager is read
        // from it.
        if (!ReplayPlayback.isActive() || level == null) {
            return;
        }

        // when the level's tick rate does not run normally, the callback is left alone and
        // vanilla's own value is returned.
        if (level.tickRateManager().runsNormally()) {
            callback.setReturnValue(ReplayPlayback.tickMillis());
        }
    }
}
