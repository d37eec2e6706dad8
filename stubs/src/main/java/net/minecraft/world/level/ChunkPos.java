// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: a 16x16 column's coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {}
