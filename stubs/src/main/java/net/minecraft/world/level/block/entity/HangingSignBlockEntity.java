// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HangingSignBlockEntity: a sign that hangs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class HangingSignBlockEntity extends SignBlockEntity {
    public HangingSignBlockEntity(BlockPos pos) { super(pos); }
}
