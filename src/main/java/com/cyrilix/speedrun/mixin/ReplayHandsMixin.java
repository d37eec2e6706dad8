/*
 * after vanilla fills the player render state, this replaces its avatar and its first-person hands
 * with those of the racer the replay camera rides. the injection sits at the tail, so its writes
 * land after vanilla's own. it reuses the extractor's private extractEntity through a shadow, then
 * passes the racer and the partial tick to ReplayPlayback to fill the hand items.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.ReplayPlayback;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * while the camera rides a racer in a replay, the player render state is filled from that racer:
 * its avatar and its first-person hands and items.
 */
@Mixin(LevelExtractor.class)
public abstract class ReplayHandsMixin {

    /**
     * the body never runs; mixin links calls to it to the real private method of LevelExtractor.
     */
    @Shadow
    private EntityRenderState extractEntity(final Entity entity, final float partialTick) {
        throw new AssertionError();
    }

    @Inject(method = "extractPlayerState", at = @At("TAIL"))
    private void cyrilix$racersHand(final Camera camera, final DeltaTracker delta, final float partialTicks,
                                  final PlayerRenderState state, final CallbackInfo callback) {
        final Player body = ReplayPlayback.ridden();
        final Minecraft minecraft = Minecraft.getInstance();

        // with no ridden racer, no player in the state or no level there is nothing to copy, so
        // vanilla's values stay as they are.
        if (body == null || !state.hasPlayer || minecraft.level == null) {
            return;
        }

        // the flag passed is true only when the tick manager does not freeze this racer, so the
        // partial tick follows that racer's own ticking.
        final float partial = delta.getGameTimeDeltaPartialTick(!minecraft.level.tickRateManager().isEntityFrozen(body));

        // the method answers for any entity, so the type is checked rather than trusted
        if ((Object) extractEntity(body, partial) instanceof AvatarRenderState avatar) {
            state.avatarRenderState = avatar;
        }

        ReplayPlayback.extractHands(body, partial, state.firstPersonHandsAndItems);
    }
}
