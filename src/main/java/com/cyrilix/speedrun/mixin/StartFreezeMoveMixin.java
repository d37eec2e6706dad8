/*
 * clears the keyboard input after every tick while ItemRoll.isHoldingStill is true. extending
 * ClientInput lets the mixin assign the inherited keyPresses and moveVector fields directly.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.hud.ItemRoll;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** stops the player walking while the run is held. */
@Mixin(KeyboardInput.class)
public abstract class StartFreezeMoveMixin extends ClientInput {

    /**
     * injecting at TAIL lets vanilla read the keys first, then overwrites both results, so only
     * the empty values leave this tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void cyrilix$holdStill(final CallbackInfo info) {
        if (!ItemRoll.isHoldingStill()) {
            return;
        }

        // both fields are replaced, so neither key presses such as jumping nor the walking vector
        // get through.
        keyPresses = Input.EMPTY;
        moveVector = Vec2.ZERO;
    }
}
