// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what the mod calls.
package net.minecraft.world.level.block;

public class Blocks {
    /**
     * These blocks are plain unregistered objects that carry only a solid flag.
     */
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);
    public static final Block BEDROCK = new Block(true);
    public static final Block FIRE = new Block(false);
    public static final Block MAGMA_BLOCK = new Block(true);
    public static final Block NETHERRACK = new Block(true);
    public static final Block OBSIDIAN = new Block(true);
}
