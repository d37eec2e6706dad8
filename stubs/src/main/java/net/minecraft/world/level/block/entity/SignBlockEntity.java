// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: four lines of text on each face.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private final String[][] lines = {{"", "", "", ""}, {"", "", "", ""}};

    public SignBlockEntity(BlockPos pos) { super(pos); }

    public String[] getLines(SignTextSlot slot) { return lines[slot.ordinal()].clone(); }
    public void setLines(SignTextSlot slot, String[] text) { lines[slot.ordinal()] = text.clone(); }
}
