// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what the mod calls.
// No block in the stand-in world holds a fluid.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
}
