// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public record BlockState(Block block, boolean isSolidRender) {
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block == Blocks.AIR; }
    /**
     * Both are fixed here: every state has no fluid and stone sounds. In Minecraft, both depend on
     * the block.
     */
    public FluidState getFluidState() { return FluidState.EMPTY; }
    public SoundType getSoundType() { return SoundType.STONE; }
}
