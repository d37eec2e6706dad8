/*
 * Rewrites renderFrame's boolean argument on entry; that flag decides whether the level is drawn
 * this frame.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.LoadingTakeover;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Skips level rendering while the loading takeover hides the world. */
@Mixin(Minecraft.class)
public class MinecraftRenderMixin {

    /**
     * Index 1 is the first argument after this; the result can only turn level rendering off,
     * never on.
     */
    @ModifyVariable(method = "renderFrame", at = @At("HEAD"), argsOnly = true, index = 1)
    private boolean cyrilix$holdLevelRendering(boolean renderLevel) {
        return renderLevel && !LoadingTakeover.hidesTheWorld();
    }
}
