/*
 * reads the private sound engine owned by a sound manager, the first step toward
 * SoundEngineAccessor's channel access.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine cyrilix$soundEngine();
}
