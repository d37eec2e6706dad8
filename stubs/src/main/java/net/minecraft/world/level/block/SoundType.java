// Stand-in for Minecraft's SoundType: the sounds a block makes and how loud.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record SoundType(float getVolume, float getPitch, SoundEvent getStepSound, SoundEvent getHitSound) {
    public static final SoundType STONE = new SoundType(1f, 1f, sound("block.stone.step"), sound("block.stone.hit"));

    private static SoundEvent sound(String path) { return new SoundEvent(Identifier.withDefaultNamespace(path)); }
}
