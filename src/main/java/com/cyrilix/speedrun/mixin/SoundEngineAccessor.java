/*
 * reads the private channel access of a sound engine, reached from a sound manager through
 * SoundManagerAccessor.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    @Accessor("channelAccess")
    ChannelAccess cyrilix$channelAccess();
}
