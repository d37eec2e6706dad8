// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: state kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockPos worldPosition;

    public BlockEntity(BlockPos pos) { worldPosition = pos; }

    public BlockPos getBlockPos() { return worldPosition; }
}
