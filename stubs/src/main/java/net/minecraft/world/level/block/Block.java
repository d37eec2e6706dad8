// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(boolean solid) { defaultState = new BlockState(this, solid); }

    public BlockState defaultBlockState() { return defaultState; }
}
