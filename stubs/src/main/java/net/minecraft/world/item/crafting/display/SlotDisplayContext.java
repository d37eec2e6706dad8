// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.SlotDisplayContext: the level recipe slots are shown in.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

public record SlotDisplayContext(Level level) {
    public static SlotDisplayContext fromLevel(Level level) { return new SlotDisplayContext(level); }
}
