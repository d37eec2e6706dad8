/*
 * when ReplayPlayback.get returns an instance, every spectate request is cancelled before vanilla
 * runs, and the entity goes to that playback instead. with no playback, vanilla spectating runs
 * untouched.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.ReplayPlayback;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** during a replay, spectating an entity is handled by the playback instead. */
@Mixin(MultiPlayerGameMode.class)
public abstract class ReplaySpectateMixin {

    @Inject(method = "spectate", at = @At("HEAD"), cancellable = true)
    private void cyrilix$spectateInReplay(final Entity entity, final CallbackInfo callback) {
        final ReplayPlayback playback = ReplayPlayback.get();
        if (playback == null) {
            return;
        }

        // cancelling before handing over means vanilla never acts on the entity while a playback
        // exists.
        callback.cancel();
        playback.spectate(entity);
    }
}
