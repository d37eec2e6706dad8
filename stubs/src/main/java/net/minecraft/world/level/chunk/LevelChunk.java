// Stand-in for Minecraft's LevelChunk: a loaded chunk, by position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos getPos) {}
