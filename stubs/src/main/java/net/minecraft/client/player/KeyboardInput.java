// Stand-in for Minecraft's KeyboardInput: reads the movement keys from the options each tick (the stand-in client binds sneak only).
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        keyPresses = new Input(false, false, false, false, false, options.keyShift.isDown(), false);
        moveVector = Vec2.ZERO;
    }
}
