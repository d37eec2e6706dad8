/*
 * Mixin adds this interface to AbstractClientPlayer at load time, so casting a player to it
 * exposes a setter for the private playerInfo field.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes a player's cached connection info. */
@Mixin(AbstractClientPlayer.class)
public interface AbstractClientPlayerAccessor {
    @Accessor("playerInfo")
    void cyrilix$setPlayerInfo(PlayerInfo info);
}
